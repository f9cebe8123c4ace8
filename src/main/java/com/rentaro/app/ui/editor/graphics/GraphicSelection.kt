/*
 * Draws the selection overlay on the editor preview and holds the geometry helpers its gestures
 * use. Each box is a FloatArray of centre x, centre y, width, height and degrees, which boxOf gets
 * from GraphicsLayer.boxOnFrame at the controller's playhead. The Canvas draws from that array,
 * while the gesture handler writes snapX and snapY, which the Canvas reads back as guide lines.
 * hit, corner and knob map points into and out of a rotated box. toScreen turns local canvas
 * points into screen points using the canvas origin captured on layout.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import android.view.View
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.touch.MotionPathDraw
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.Keyframe
import com.rentaro.render.graphics.GraphicsLayer
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * AMBER draws the selection ring outside parts mode, and SKY draws it in parts mode.
 */
private val AMBER = Color(0xE6F59E0B)

private val SKY = Color(0xF238BDF8)

/**
 * HANDLE fills the corner handles and the knob, and RING is the dark outline drawn under each
 * handle.
 */
private val HANDLE = Color(0xFFF59E0B)

private val RING = Color(0xFF0B0B0D)

/**
 * GUIDE draws the snap lines, and TEAL draws the dashed boxes of the ids in ge.pick.
 */
private val GUIDE = Color(0xD9F59E0B)

private val TEAL = Color(0xE62DD4BF)

/**
 * The selection overlay and gesture surface over the preview: the rotated box
 * with corner handles and a rotate knob, snap guides, the part-edit hint and
 * the off-screen note. Geometry comes from [GraphicsLayer.boxOnFrame].
 */
@Composable
fun GraphicSelection(ctl: EditorController) {
    val ge = ctl.graphics
    val sel = ctl.selection
    // Keyed on the selection, so it reruns each time the controller's selection changes and hands
    // the editor the current value.
    LaunchedEffect(sel) { ge.onSelectionChanged(ctl.selection) }
    // Written by onGloballyPositioned and read by toScreen and the gesture handler, so screen
    // conversions follow the canvas when it moves.
    val canvasOrigin = remember { mutableStateOf(Offset.Zero) }
    val view = LocalView.current

    fun toScreen(local: Offset): Offset = toScreen(view, canvasOrigin, local)
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { canvasOrigin.value = it.positionInWindow() },
    ) {
        val dp = LocalDensity.current
        val fw = with(dp) { maxWidth.toPx() }
        val fh = with(dp) { maxHeight.toPx() }
        // Snap positions are percentages of the frame, and null hides the guide; for example 50 on
        // a 1080 px wide canvas draws the line at x 540.
        val snapX = remember { mutableStateOf<Float?>(null) }
        val lastTapAt = remember { mutableStateOf(0L) }
        val snapY = remember { mutableStateOf<Float?>(null) }
        val haptic = LocalHapticFeedback.current

        fun ms(): Long = ms(ctl)

        fun boxOf(id: String): FloatArray? = boxOf(ge, fw, fh, ctl, id)

        // Publishes where the selected box sits on screen.
        LaunchedEffect(ge.selectedId, canvasOrigin.value, fw, fh) {
            val b = ge.selectedId?.let { boxOf(it) }
            // The anchor is the box centre in screen px, or null when nothing is selected or the
            // box can't be built.
            ge.anchorOnScreen = b?.let { toScreen(Offset(it[0], it[1])) }
        }
        LaunchedEffect(ge.selectedId) { logSelectedGraphic(ge, fw, fh, ctl, view, canvasOrigin) }

        // grab sets both the knob's distance above the top edge and the value given to the gesture
        // handler, so the drawn knob and its touch target agree.
        val grab = with(dp) { 32.dp.toPx() }

        // Presses on the graphics: handles, moves, parts and taps.
        val pointerInput = Modifier.fillMaxSize().pointerInput(
            fw, fh, graphicSelectionGesture(ge, ctl, fw, fh, grab, view, canvasOrigin, lastTapAt, snapX, snapY),
        )


        androidx.compose.foundation.Canvas(Modifier.then(pointerInput)) {
            snapX.value?.let { xPct ->
                val x = size.width * xPct / 100f
                drawLine(GUIDE, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
            }
            snapY.value?.let { yPct ->
                val y = size.height * yPct / 100f
                drawLine(GUIDE, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
            }
            for (id in ge.pick) {
                val b = boxOf(id) ?: continue
                // The rotation is in degrees about the box centre, so an axis-aligned rect drawn
                // at centre minus half size comes out as the rotated box.
                rotate(b[4], pivot = Offset(b[0], b[1])) {
                    drawRect(
                        TEAL,
                        topLeft = Offset(b[0] - b[2] / 2f, b[1] - b[3] / 2f),
                        size = Size(b[2], b[3]),
                        style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                    )
                }
            }
            // With nothing selected, drawing stops after the guides and pick boxes.
            val id = ge.selectedId ?: return@Canvas
            val g = ge.graphics.firstOrNull { it.id == id } ?: return@Canvas
            val b = boxOf(id) ?: return@Canvas
            val now = ms()
            // The motion trajectory of the selected graphic.
            graphicRoute(ge, g, size.width, size.height)?.let { MotionPathDraw.draw(this, it, now - g.startMs, density) }
            val deg = b[4]
            rotate(deg, pivot = Offset(b[0], b[1])) {
                val ring = if (ge.partsMode) SKY else AMBER
                drawRect(
                    ring,
                    topLeft = Offset(b[0] - b[2] / 2f, b[1] - b[3] / 2f),
                    size = Size(b[2], b[3]),
                    style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                )
                val hr = 8.dp.toPx()
                // Corner order is 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, the same
                // signs corner() takes for sx and sy.
                for (i in 0..3) {
                    val sx = if (i == 0 || i == 2) -1 else 1
                    val sy = if (i >= 2) 1 else -1
                    val cp = Offset(b[0] + sx * b[2] / 2f, b[1] + sy * b[3] / 2f)
                    // The dark disc is drawn first, and the handle disc 2 dp smaller sits over it
                    // to leave an outline.
                    drawCircle(RING, hr, cp)
                    drawCircle(HANDLE, hr - 2.dp.toPx(), cp)
                }
                // This is in the unrotated frame; after the rotate it lands where knob(grab, b)
                // computes.
                val k = Offset(b[0], b[1] - b[3] / 2f - grab)
                drawCircle(HANDLE, hr, k)
                drawCircle(Color.White, hr - 2.dp.toPx(), k)
            }
        }
        // Part-edit hint ("Drag any part, double click when done").
        val selected = ge.selected
        if (ge.partsMode && selected != null) {
            boxOf(selected.id)?.let { b ->
                androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // offsetPx centres the hint 30 dp above the top-edge midpoint; this uses the
                    // unrotated height, so the hint does not turn with the box.
                    androidx.compose.foundation.layout.Box(Modifier.offsetPx(b[0], b[1] - b[3] / 2f - with(dp) { 30.dp.toPx() })) {
                        T(
                            "Drag any part, double click when done",
                            12f,
                            Color.White,
                            modifier = Modifier.background(Color(0xEB0E7490), RoundedCornerShape(50)).padding(horizontal = 9.dp, vertical = 3.dp),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Note with the on-screen span when the playhead is outside it.
        val sel = ge.selected
        val id = sel?.id
        val st = sel?.startMs
        val dur = sel?.durationMs
        // derivedStateOf reads positionMs, so recomposition happens only when offScreen flips. The
        // span is end-exclusive: with start 2000 and duration 3000, a playhead at 5000 is off
        // screen.
        val offScreen by androidx.compose.runtime.remember(id, st, dur) {
            androidx.compose.runtime.derivedStateOf { sel != null && (ctl.positionMs < sel.startMs || ctl.positionMs >= sel.startMs + sel.durationMs) }
        }
        if (sel != null && offScreen) {
            boxOf(sel.id)?.let { b ->
                androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    androidx.compose.foundation.layout.Box(Modifier.offsetPx(b[0], b[1])) {
                        T(
                            "On screen " + onScreenClock(sel.startMs) + " to " + onScreenClock(sel.startMs + sel.durationMs),
                            12f,
                            Color(0xFFFCD34D),
                            modifier = Modifier.background(Color(0xB3000000), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * This gives the squared Euclidean distance without a square root; from (0,0) to (3,4) it is 25.
 */
private fun Offset.distanceSquaredTo(o: Offset): Float {
    val dx = x - o.x; val dy = y - o.y; return dx * dx + dy * dy
}

private fun onScreenClock(ms: Long): String {
    // Integer division truncates to whole seconds, and minutes are not wrapped; 125999 ms gives
    // "2:05".
    val s = ms / 1000
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/** Places the measured child centered on a float px position. */
private fun Modifier.offsetPx(cx: Float, cy: Float): Modifier =
    layout { m, c ->
        val p = m.measure(c.copy(minWidth = 0, minHeight = 0))
        // The child is measured with zero minimums so it can be smaller than the space, which is
        // taken in full, and its centre is rounded to the nearest px at (cx, cy).
        layout(c.maxWidth, c.maxHeight) { p.place((cx - p.width / 2).roundToInt(), (cy - p.height / 2).roundToInt()) }
    }

/**
 * The graphic's x/y position route for the trajectory marks; other keyframe
 * tracks are dropped. Null for unknown or full-bleed templates.
 */
internal fun graphicRoute(ge: GraphicsEditor, g: GraphicsInstance, fw: Float, fh: Float): KfMarks.Route? {
    // Returns null when the template has no meta or is full-bleed.
    val m = ge.meta(g.templateId) ?: return null
    if (m.fullBleed) return null
    // Only the x and y tracks are kept, and each keyframe is copied through t, v and e. These feed
    // the route's times, while the lambda reads values from the unfiltered g.kf.
    val kf = g.kf?.filterKeys { it == "x" || it == "y" }?.mapValues { it.value.map { k -> Keyframe(k.t, k.v, k.e) } }
    return KfMarks.route(KfMarks.positionTimes(kf)) { t ->
        fw * Graphics.kfAt(g.kf?.get("x"), t, g.box.xPercent) / 100f to fh * Graphics.kfAt(g.kf?.get("y"), t, g.box.yPercent) / 100f
    }
}

/** The frame's playhead, in edit ms. */
internal fun ms(ctl: EditorController): Long = ctl.positionMs

/** The box of graphic [id] on the [fw] x [fh] frame now: centre x, y, width, height, degrees.
 *  Null when the id is not in the list or its template has no meta. */
internal fun boxOf(ge: GraphicsEditor, fw: Float, fh: Float, ctl: EditorController, id: String): FloatArray? {
    val g = ge.graphics.firstOrNull { it.id == id } ?: return null
    val m = ge.meta(g.templateId) ?: return null
    return GraphicsLayer.boxOnFrame(m, g, ms(ctl), fw, fh)
}

internal fun toScreen(view: View, canvasOrigin: MutableState<Offset>, local: Offset): Offset {
    val o = IntArray(2)
    view.getLocationOnScreen(o)
    // The sum is the view's screen location, plus the canvas's window position, plus the local
    // point.
    return Offset(o[0] + canvasOrigin.value.x + local.x, o[1] + canvasOrigin.value.y + local.y)
}

internal fun hit(b: FloatArray, p: Offset, slop: Float = 0f): Boolean {
    // The point is rotated by minus the box angle into the box frame, then tested against the
    // half-extents grown by slop. For box (100,100,40,20,90°) and p (100,115): ux 15 ≤ 20 and uy 0
    // ≤ 10, so it hits.
    val rad = Math.toRadians(-b[4].toDouble())
    val dx = p.x - b[0]
    val dy = p.y - b[1]
    val ux = dx * cos(rad) - dy * sin(rad)
    val uy = dx * sin(rad) + dy * cos(rad)
    return abs(ux) <= b[2] / 2f + slop && abs(uy) <= b[3] / 2f + slop
}

internal fun corner(b: FloatArray, sx: Int, sy: Int): Offset {
    // The local corner (sx·w/2, sy·h/2) is rotated by the box angle and added to the centre; at 0°
    // this is just cx±w/2, cy±h/2.
    val rad = Math.toRadians(b[4].toDouble())
    val lx = sx * b[2] / 2f
    val ly = sy * b[3] / 2f
    return Offset(
        (b[0] + lx * cos(rad) - ly * sin(rad)).toFloat(),
        (b[1] + lx * sin(rad) + ly * cos(rad)).toFloat(),
    )
}

// The floating rotate knob sits straight up the rotated Y axis, [knobUp] px beyond the top edge.
// At 0 degrees a 40 px tall box puts it at (cx, cy-20-knobUp). At 90 degrees it moves to the
// right of the center by the same amount.
internal fun knob(knobUp: Float, b: FloatArray): Offset {
    val rad = Math.toRadians(b[4].toDouble())
    // ly is negative, so the knob is on the top side; this is the corner rotation with lx set to
    // zero.
    val ly = -b[3] / 2f - knobUp
    return Offset(
        (b[0] - ly * sin(rad)).toFloat(),
        (b[1] + ly * cos(rad)).toFloat(),
    )
}
