/*
 * Draws a dashed box with eight knobs around the caption line the current selection governs, over
 * the video preview, and turns touches on it into caption edits. A debounced effect refreshes the
 * word hit rects from `CaptionTouch` whenever the project, playhead, selection or play state
 * changes. Drawing and the gesture handler both rebuild the on-screen box from those hits through
 * `line`, `frame` and `boxView`. A drag picks a knob or move mode at touch-down and reports
 * percentages of the video frame through the callbacks; a tap changes the selection.
 */
package com.rentaro.app.ui.editor.touch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.render.captions.WordProbe

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

import kotlin.math.hypot

/**
 * Translucent white for the dashed outline.
 */
private val EDGE = Color(0x8CFFFFFF)
private val KNOB_EDGE = Color(0xFF52525C)

/** Overlay over the video preview that draws the selected caption's box with its
 *  handles and turns drags and taps into placement, resize, word moves and selection. */
@Composable
fun BoxScope.PositionBoxLayer(
    ctl: EditorController,
    wordScope: Boolean,
    now: () -> PosNow,                 // the active line's live position/size/fontSize
    place: (x: Float, y: Float) -> Unit,
    resize: (width: Float, fontSize: Float) -> Unit,
    moveWord: (dx: Float, dy: Float) -> Unit,
) {
    // Shared by the hit refresh, the gesture handler and drawing; it is rebuilt only when `ctl`
    // changes.
    val touch = remember(ctl) { CaptionTouch(ctl) }
    // Word rects in output-frame pixels, the same space `boxOf` and the tap test use.
    var hits by remember { mutableStateOf<List<WordProbe.Hit>>(emptyList()) }
    LaunchedEffect(touch) {
        snapshotFlow {
            // The values are read back by position below: index 1 must be the playhead (cast to
            // Long) and index 3 the play flag.
            listOf(ctl.project, ctl.positionMs, ctl.selection, ctl.playing)
        }.collectLatest { state ->
            if (state[3] == true) return@collectLatest          // the hits are frozen while playing
            // `collectLatest` cancels this wait when a newer state arrives, so only a state held
            // for 40 ms is probed.
            delay(40)                                           // debounce rapid changes
            hits = touch.hits(state[1] as Long)
        }
    }
    // `pointerInput` is keyed on `ctl` alone, so its coroutine outlives recompositions; these
    // delegates let it see the latest callbacks and scope.
    val nowF by rememberUpdatedState(now)
    val placeF by rememberUpdatedState(place)
    val sizeF by rememberUpdatedState(resize)
    val moveWordF by rememberUpdatedState(moveWord)
    val wordF by rememberUpdatedState(wordScope)
    Box(Modifier.matchParentSize()
        .padding(top = 48.dp, bottom = 120.dp)) {

        Canvas(Modifier.fillMaxSize()
            .pointerInput(ctl) {
                // A knob counts only within this radius, and the nearest knob wins.
                val reach = 22.dp.toPx()
                awaitEachGesture {
                    // `requireUnconsumed = false` lets the overlay take a down that another
                    // handler already consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // The frame and box are fixed for the whole gesture, from the hits current at
                    // touch-down.
                    val frameRect = frame(ctl, size.width.toFloat(), size.height.toFloat())
                    val box = boxView(touch, ctl, hits, size.width.toFloat(), size.height.toFloat())

                    // Which handle (if any) the finger is on; otherwise the gesture moves the box.
                    var corner = 0; var sx = 0; var sy = 0; var best = reach
                    // In word scope no knobs are tested, so every drag moves the word.
                    if (box != null && !wordF) for (cx in -1..1) for (cy in -1..1) {
                        if (cx == 0 && cy == 0) continue
                        // Example: cx = -1, cy = 1 gives the bottom-left corner; cx = 0, cy = -1
                        // gives the top edge midpoint.
                        val c = Offset(box.center.x + cx * (box.right - box.left) / 2,
                                       box.center.y + cy * (box.bottom - box.top) / 2)
                        val d = (down.position - c).getDistance()
                        if (d < best) { best = d; corner = 1; sx = cx; sy = cy }
                    }

                    // Box edits apply the total offset to this start snapshot, so repeated events
                    // do not compound.
                    val start = nowF()
                    var last = down.position
                    var moved = false
                    while (true) {
                        val ev = awaitPointerEvent()
                        val ch = ev.changes.firstOrNull() ?: break
                        if (!ch.pressed) break
                        val d = ch.position - down.position
                        // Below 4 dp of travel the gesture stays a tap candidate and nothing is
                        // edited.
                        if (!moved && hypot(d.x, d.y) < 4.dp.toPx()) continue
                        moved = true
                        ch.consume()
                        // Example: a 54 px drag on a 540 px-wide frame gives dx = 10.
                        val dx = d.x / (frameRect.right - frameRect.left) * 100f
                        val dy = d.y / (frameRect.bottom - frameRect.top) * 100f
                        when {
                            // Corner and side knobs (sx ≠ 0) resize; the top and bottom midpoints
                            // only move the box vertically.
                            corner == 1 -> if (sx != 0) {                       // horizontal: wrap width
                                // Width grows on both sides, hence the factor of 2. Example: w 60,
                                // right knob, dx 10 gives 80; the left knob dragged left by 10
                                // gives 80 too.
                                val w = (start.w + sx * dx * 2f).coerceIn(20f, 98f)
                                // Example: fs 1.0 with w going from 60 to 80 gives about 1.33,
                                // held to 0.3..4.
                                sizeF(w, (start.fs * (w / start.w)).coerceIn(0.3f, 4f))   // words scale with the wrap width
                            } else placeF(start.x, (start.y + dy).coerceIn(5f, 95f))
                            // Unlike box moves, word moves use the step since the previous event,
                            // scaled by 270 across and 480 down. Example: a step of 10 % of the
                            // frame width gives 27.
                            wordF -> { val f = ch.position - last      // move just that word by the step since the last event
                                moveWordF(f.x / (frameRect.right - frameRect.left) * 270f,
                                          f.y / (frameRect.bottom - frameRect.top) * 480f) }
                            else -> { val half = start.w / 2f              // move the whole box
                                // Keeps the whole width inside 0..100. Example: w 60 limits x to
                                // 30..70.
                                placeF((start.x + dx).coerceIn(half, 100f - half),
                                       (start.y + dy).coerceIn(5f, 95f)) }
                        }
                        // `last` starts at the down point, so the first word step also covers the
                        // travel made within the slop.
                        last = ch.position
                    }
                    // A tap is a gesture that never passed the slop; it only acts within 6 dp of
                    // the box.
                    if (!moved && box != null && box.inflate(6.dp.toPx()).contains(down.position)) {
                        // A tap selects the thing under the finger -- a word, else its group.
                        val s = (frameRect.right - frameRect.left) / ctl.outWidth
                        val fx = (down.position.x - frameRect.left) / s
                        val fy = (down.position.y - frameRect.top) / s
                        // If hits overlap, the first match in the list wins.
                        val hit = hits.firstOrNull { it.contains(fx, fy) }
                        val lineNow = line(ctl, touch, hits)
                        // A word on another line selects that line. A word on a line whose caption
                        // is already selected selects the word. Otherwise the current line is
                        // selected again, so a second tap on the same word drills down to it.
                        if (hit != null && touch.lineOf(hit.id) != lineNow && touch.lineOf(hit.id) >= 0) {
                            touch.selectCaption(touch.lineOf(hit.id))
                        } else if (hit != null && touch.lineOf(hit.id) == lineNow && touch.captionSelected(lineNow)) {
                            touch.selectWord(hit.id)
                        } else if (lineNow >= 0) touch.selectCaption(lineNow)
                    }
                }
            }) {
            // Nothing is drawn when no line is governed or its box is unknown.
            val box = boxView(touch, ctl, hits, size.width, size.height) ?: return@Canvas
            // The dash pattern is 4 dp on and 3 dp off.
            drawRect(EDGE, topLeft = box.topLeft, size = box.size, style = Stroke(width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4 * 1.dp.toPx(), 3 * 1.dp.toPx()))))
            if (wordScope) return@Canvas                                    // a lone word has no resize anchors
            // Knobs are 16 dp and centred on the same points the 22 dp touch reach tests.
            val k = 16.dp.toPx()
            // White knob with a thin outline at each corner and edge midpoint.
            for (cx in -1..1) for (cy in -1..1) {
                if (cx == 0 && cy == 0) continue
                val c = Offset(box.center.x + cx * (box.right - box.left) / 2,
                               box.center.y + cy * (box.bottom - box.top) / 2)
                val tl = Offset(c.x - k / 2f, c.y - k / 2f)
                drawRoundRect(Color.White, topLeft = tl, size = Size(k, k),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()))
                // The outline is drawn over the white fill at the same rect.
                drawRoundRect(KNOB_EDGE, topLeft = tl, size = Size(k, k),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx()))
            }
        }
    }
}

/** The line this selection governs: the lowest chosen line, the selected word's
 *  line, else the line active in the current hits. */
private fun line(ctl: EditorController, touch: CaptionTouch, hits: List<WordProbe.Hit>): Int = when (val s = ctl.selection) {
    is Selection.Lines -> s.indices.minOrNull() ?: -1
    is Selection.Word -> touch.lineOf(s.wordId)
    else -> touch.activeLine(hits)
}

/** The on-screen rect the video frame occupies (the letterbox in the preview box). */
private fun frame(ctl: EditorController, boxW: Float, boxH: Float): Rect {
    val ow = ctl.outWidth.toFloat(); val oh = ctl.outHeight.toFloat()
    // Fits the frame's aspect ratio inside the box and centres it. Example: a 400×600 box with
    // 1080×1920 output gives fitW = min(400, 337.5) = 337.5, fitH = 600, left = 31.25, top = 0.
    val fitW = minOf(boxW, boxH * ow / oh)
    val fitH = fitW * oh / ow
    val left = (boxW - fitW) / 2f
    val top = (boxH - fitH) / 2f
    return Rect(Offset(left, top), Size(fitW, fitH))
}

/** The selected line's drawn box on screen, or null. */
private fun boxView(touch: CaptionTouch, ctl: EditorController, hits: List<WordProbe.Hit>, boxW: Float, boxH: Float): Rect? {
    val line = line(ctl, touch, hits)
    if (line < 0) return null
    // A null from `boxOf` means nothing is drawn and no knob or tap target exists.
    val b = touch.boxOf(line, hits) ?: return null
    val f = frame(ctl, boxW, boxH)
    // This is the same scale the tap test divides by, so drawn boxes and hit tests agree.
    val s = (f.right - f.left) / ctl.outWidth
    // Example: with s = 0.3125 and f.left = 31.25, b.left = 100 maps to 62.5 on screen.
    return Rect(f.left + b.left * s, f.top + b.top * s, f.left + b.right * s, f.top + b.bottom * s)
}
