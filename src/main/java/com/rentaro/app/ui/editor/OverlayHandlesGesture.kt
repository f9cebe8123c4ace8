/*
 * Builds a Compose pointer handler that, for each gesture, first tests the press against the
 * overlay's keyframe route and, on a hit, seeks the controller there and swallows the rest of that
 * gesture. Otherwise it maps the box corners through the frame's forward projection into view
 * pixels and picks one mode from where the press landed. On each later move it writes a new box
 * through overlayHandlesSet, computed from the box and press position captured at the start rather
 * than from the previous move.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp

import com.rentaro.core.edit.KfMarks
import com.rentaro.core.model.Overlay
import com.rentaro.render.edit.ClipFrame

/** Overlay handles gesture: a press near a keyframe mark on the overlay's route
 *  seeks to that keyframe; otherwise dragging inside the box moves it, dragging
 *  a corner scales it and dragging the handle above the top edge rotates it. */
internal fun overlayHandlesGesture(
    w: Int,
    ctl: EditorController,
    o: Overlay,
    box: ClipFrame.Box,
    h: Int,
    f: ClipFrame,
    tr: TrackEditor,
    t: Long
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        val down = awaitFirstDown()
        // Ratio of laid-out pixel width to frame width w, so frame units times s give view pixels;
        // a 1080-px view over w=540 gives s=2.
        val s = size.width / w.toFloat()
        val handleRoute = overlayHandlesRoute(o, w, h, s)
        val hit = if (handleRoute == null) null else KfMarks.keyNear(
            handleRoute,
            down.position.x,
            down.position.y,
            10.dp.toPx()
        )
        if (hit != null) {
            down.consume()
            // The keyframe hit is added to the overlay's start, so it is an offset within the
            // overlay.
            ctl.seek(o.startMs + hit)
            // Consumes every change until all pointers lift, so the tap that seeked is not also
            // handled as a drag elsewhere.
            do {
                val ev = awaitPointerEvent()
                ev.changes.forEach { it.consume() }
            } while (ev.changes.any { it.pressed })
        } else {
            // Projects a point given in box-relative coordinates (0..1) to screen pixels.
            fun at(u: Double, v: Double): Offset {
                val p = ClipFrame.project(f.fwd, u, v)
                return Offset((p.first * s).toFloat(), (p.second * s).toFloat())
            }
            val tl = at(0.0, 0.0)
            val tr0 = at(1.0, 0.0)
            val br = at(1.0, 1.0)
            val bl = at(0.0, 1.0)
            val center = at(0.5, 0.5)
            val rotHandle = run {
                val top = at(0.5, 0.0)
                val dx2 = top.x - center.x
                val dy2 = top.y - center.y
                // Floored at 1 so a collapsed box does not divide by zero; the handle sits 22 dp
                // past the top midpoint along the center-to-top direction, so it follows the box's
                // rotation.
                val len = kotlin.math.sqrt(dx2 * dx2 + dy2 * dy2).coerceAtLeast(1f)
                Offset(
                    top.x + dx2 / len * 22.dp.toPx(),
                    top.y + dy2 / len * 22.dp.toPx()
                )
            }
            val poly = Path()
            poly.moveTo(tl.x, tl.y)
            listOf(tr0, br, bl).forEach { poly.lineTo(it.x, it.y) }
            poly.close()
            // 2 = rotate, 1 = scale, 0 = move, -1 = no handle hit
            val mode = when {
                (rotHandle - down.position).getDistance() < 24.dp.toPx() -> 2
                // Checked after the rotate handle, so a press near both rotates.
                listOf(tl, tr0, br, bl).any { (it - down.position).getDistance() < 28.dp.toPx() } -> 1
                // Tests the path's axis-aligned bounds, not the quadrilateral, so for a rotated
                // box, presses in the gaps beside its edges still move it.
                poly.getBounds().contains(down.position) -> 0
                else -> -1
            }
            // Returns without consuming the press, leaving it to other handlers.
            if (mode < 0) return@awaitEachGesture
            val startBox = box
            // Floored at 1 px so a scale drag starting at the center cannot divide by zero.
            val d0 = (down.position - center).getDistance().coerceAtLeast(1f)
            val a0 = Math.toDegrees(
                kotlin.math.atan2(
                    (down.position.y - center.y).toDouble(),
                    (down.position.x - center.x).toDouble()
                )
            )
            do {
                val ev = awaitPointerEvent()
                // Only the first change is tracked; the drag ends when it is missing or released.
                val ch = ev.changes.firstOrNull() ?: break
                if (!ch.pressed) break
                ch.consume()
                val p = ch.position
                when (mode) {
                    // Converts the pixel delta to percent of the frame; with s=2 and w=540, a
                    // 108-px drag is 54 units, adding 10 to x.
                    0 -> overlayHandlesSet(
                        o,
                        tr,
                        t,
                        x = startBox.x + ((p.x - down.position.x) / s / w * 100).toFloat(),
                        y = startBox.y + ((p.y - down.position.y) / s / h * 100).toFloat(),
                        width = startBox.w,
                        rotDeg = startBox.rot
                    )
                    // Width scales by current over starting distance from center, clamped to
                    // 5..200; moving a corner from 100 to 150 px away turns width 40 into 60.
                    1 -> overlayHandlesSet(
                        o,
                        tr,
                        t,
                        x = startBox.x,
                        y = startBox.y,
                        width = (startBox.w * (p - center).getDistance() / d0).coerceIn(5f, 200f),
                        rotDeg = startBox.rot
                    )
                    else -> {
                        val a = Math.toDegrees(
                            kotlin.math.atan2(
                                (p.y - center.y).toDouble(),
                                (p.x - center.x).toDouble()
                            )
                        )
                        // Adds the angle swept around the center since the press, measured in view
                        // coordinates.
                        var rot = (startBox.rot + (a - a0)).toFloat()
                        // Wraps into -180..180; for example 170 plus a 30 degree sweep gives 200,
                        // stored as -160.
                        while (rot > 180f) rot -= 360f
                        while (rot < -180f) rot += 360f
                        overlayHandlesSet(
                            o,
                            tr,
                            t,
                            x = startBox.x,
                            y = startBox.y,
                            width = startBox.w,
                            rotDeg = rot
                        )
                    }
                }
            } while (true)
        }
    }
}
