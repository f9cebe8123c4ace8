/*
 * Each gesture first checks whether the press lands on a keyframe mark of the Move Video clip's
 * route; if so, it seeks there and swallows the rest of the gesture. Otherwise the press position
 * picks one mode for the whole drag. Every later event rebuilds a copy of the starting transform
 * from the total offset since the press, so updates never build on earlier ones.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.editor.inspect.Keyer
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.render.edit.ClipFrame

/** Preview-canvas direct manipulation for the Move Video tool. Tapping a
 * keyframe diamond seeks to that keyframe. Dragging the handle above the top
 * edge rotates, dragging a corner scales from the preview-box center, and
 * dragging anywhere else sets x/y. Every change is written through
 * setMoveHandles. */
internal class MoveVideoPointerHandler(
    private val controller: EditorController,
    private val width: Int,
    private val height: Int,
    private val frame: ClipFrame,
    private val transform: ClipTransform,
    private val clip: MainClip,
    private val handleTransform: ClipTransform,
    private val editor: TrackEditor,
    private val keyer: Keyer,
) : PointerInputEventHandler {
        override suspend fun PointerInputScope.invoke() {
            awaitEachGesture {
                val down = awaitFirstDown()
                val moveClip = moveVideoClip(controller)
                val span: MainTrack.Span? = moveClip?.let { controller.track.spans()[it.id] }
                val outA = span?.outA
                // The route is built only when the clip has a span with a known outA, because a
                // keyframe hit is turned into a seek time by adding its offset to outA.
                val moveRoute = if (moveClip != null && outA != null) {
                    clipRoute(moveClip, width, height, size.width.toFloat() / width)
                } else {
                    null
                }
                // The hit radius is 10dp, converted to pixels for this screen.
                val keyAt = moveRoute?.let { r ->
                    KfMarks.keyNear(
                        r, down.position.x, down.position.y, 10.dp.toPx()
                    )
                }
                if (keyAt != null && outA != null) {
                    down.consume()
                    controller.seek(Math.round(outA + keyAt))
                    // Consuming events until every pointer lifts keeps a keyframe tap from turning
                    // into a move, scale or rotate drag.
                    while (true) {
                        val event = awaitPointerEvent()
                        event.changes.forEach { it.consume() }
                        if (event.changes.none { it.pressed }) break
                    }
                    return@awaitEachGesture
                }

                // This converts canvas units to view pixels: a 1920-wide canvas shown 960px wide
                // gives 0.5.
                val scale = size.width.toFloat() / width
                // This maps a normalized point in the clip box through frame.fwd to view pixels.
                fun p(x: Double, y: Double): Offset {
                    val c = ClipFrame.project(frame.fwd, x, y)
                    return Offset(
                        (c.first * scale).toFloat(), (c.second * scale).toFloat(),
                    )
                }
                val corners = listOf(p(0.0, 0.0), p(1.0, 0.0), p(1.0, 1.0), p(0.0, 1.0))
                val center = p(0.5, 0.5)
                val topEdge = p(0.5, 0.0)
                val up = (topEdge - center)
                // Flooring the length at 1 avoids dividing by zero when the box collapses to a
                // point.
                val upUnit = up / up.getDistance().coerceAtLeast(1f)
                val rotHandle = topEdge + upUnit * 22.dp.toPx()
                // 2 = rotate, 1 = scale, 0 = move
                val mode = when {
                    (rotHandle - down.position).getDistance() < 24.dp.toPx() -> 2
                    corners.any { (it - down.position).getDistance() < 28.dp.toPx() } -> 1
                    else -> 0
                }
                val grabStart = down.position
                // The distance is floored at 1 so the scale ratio below stays finite when the
                // press lands on the center.
                val baseDistance = (grabStart - center).getDistance().coerceAtLeast(1f)
                val baseAngle = Math.toDegrees(
                    kotlin.math.atan2((grabStart - center).y.toDouble(), (grabStart - center).x.toDouble()),
                )
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the first pointer is followed, and the drag ends when it lifts or no
                    // change arrives.
                    val change = event.changes.firstOrNull() ?: break
                    if (!change.pressed) break
                    change.consume()
                    val now = change.position
                    // The pixel offset is turned into canvas units, then into percent of the
                    // canvas size: a 48px drag at scale 0.5 on width 1920 gives 96/1920×100 = 5.
                    if (mode == 0) {
                        setMoveHandles(
                            clip, handleTransform, editor, keyer,
                            transform.copy(
                                x = transform.x + (now.x - grabStart.x) / scale / width * 100f,
                                y = transform.y + (now.y - grabStart.y) / scale / height * 100f,
                            ),
                        )
                    } else if (mode == 1) {
                        // Scale follows the ratio of the current to the starting distance from the
                        // center, clamped to 0.1–4: grabbed 100px out and now at 150px gives ×1.5.
                        val measured = (now - center).getDistance()
                        setMoveHandles(
                            clip, handleTransform, editor, keyer,
                            transform.copy(scale = (transform.scale * measured / baseDistance).coerceIn(0.1f, 4f)),
                        )
                    } else {
                        val current = Math.toDegrees(
                            kotlin.math.atan2((now - center).y.toDouble(), (now - center).x.toDouble()),
                        )
                        // The angle swept since the press is added to the starting rotation, then
                        // wrapped into −180..180; for example 190 becomes −170.
                        var nextAngle = (transform.rot + (current - baseAngle)).toFloat()
                        while (nextAngle > 180f) nextAngle -= 360f
                        while (nextAngle < -180f) nextAngle += 360f
                        setMoveHandles(
                            clip, handleTransform, editor, keyer,
                            transform.copy(rot = nextAngle),
                        )
                    }
                }
            }
        }
    }
