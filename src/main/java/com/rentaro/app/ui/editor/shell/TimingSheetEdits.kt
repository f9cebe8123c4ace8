package com.rentaro.app.ui.editor.shell

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.touch.Learn
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.resolvedLines

private fun readSlider(res: MutableFloatState): Float {
        return res.floatValue
    }

internal fun Modifier.spotted(name: String): Modifier {
    return TouchDemo.spot(this, name)
}

/**
 * Logs only while TouchDemo.log is set, listing the start times of the first five resolved
 * captions. A positive value gets a "+" prefix, a negative one keeps its own minus sign, and zero
 * has no sign.
 */
internal fun shiftLog(ctl: EditorController, what: String, applied: Long) {
    if (!TouchDemo.log) return
    val starts = ctl.project.resolvedLines()
        .take(5).map { TouchDemo.t(it.startMs) }
    Log.i("RentaroTouch",
        "timing shift $what: readout ${if (applied > 0) "+" else ""}$applied ms; " +
            "captions start $starts; undo steps ${ctl.undoDepth}")
}

/**
 * Draws a 1dp dashed rounded outline (4dp dash, 3dp gap) behind the content, so the content paints
 * over it. Sizes are turned into pixels at draw time, so they follow the current density.
 */
internal fun Modifier.dashedBorder(color: Color, radius: Dp): Modifier = drawBehind {
    val stroke = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
    )
    drawRoundRect(color, style = stroke, cornerRadius = CornerRadius(radius.toPx()))
}

@Composable
private fun Label2(title: String, sub: String) {
    T(title, 10f, W.zinc400, Wt.bold, tracking = Track.wider)
    T(sub, 10f, W.zinc600)
}

private fun readApplied(res: MutableState<Long>): Long {
        return res.value
    }

private fun writeApplied(res: MutableState<Long>, value: Long) {
        res.value = value
    }

/**
 * Moves one edge to `to`. When `w` is set, the word with that id is edited and `l` is ignored.
 * Otherwise `l` must be non-null, or `l!!` throws. `prior` is true for the start edge in every
 * caller here. `snap ?: ctl` goes to editSession as its first argument.
 */
private fun timingSheetSet(
        w: TWord?, ctl: EditorController, snap: Any?,
        l: Pair<Int, ResolvedLine>?, ws: Long, prior: Boolean, to: Long,
    ) {
        // The new start is read back from the project after the edit, so the seek follows the
        // edited item. It is null if the word or line is no longer found.
        val t0: Long? = if (w != null) {
            ctl.editSession(snap ?: ctl) { TimelineEdits.retimeWordEdge(it, w.id, prior, to) }
            ctl.project.transcript?.words
                ?.firstOrNull { it.id == w.id }?.startMs
        } else {
            ctl.editSession(snap ?: ctl) {
                    e ->
                TimelineEdits.retimeLineEdge(e, l!!.first, prior, to)
            }
            ctl.project.resolvedLines()
                .getOrNull(l!!.first)?.startMs
        }
        // Seek to the edited item's new start, falling back to `ws`.
        val resume = t0 ?: ws
        // If the track cannot map the resume time to an output position, playback stays at the
        // current position.
        ctl.seek(ctl.track.outMs(resume) ?: ctl.positionMs)
        if (TouchDemo.log) {
            // `l` is null for word edits.
            val span: Pair<Long, Long>? = if (w != null) {
                ctl.project.transcript?.words
                    ?.firstOrNull { it.id == w.id }
                    ?.let { it.startMs to it.endMs }
            } else {
                ctl.project.resolvedLines()
                    .getOrNull(l!!.first)
                    ?.let { it.startMs to it.endMs }
            }
            // The caption number is shown counting from one, so index 0 is logged as "caption 1".
            val the = if (w != null) "the word"
                      else "caption ${l!!.first + 1}"
            Log.i("RentaroTouch",
                "timing step: $the ${span?.let { "${TouchDemo.t(it.first)}-${TouchDemo.t(it.second)}" }} " +
                    "(the video ends ${TouchDemo.t(ctl.project.durationMs)}); " +
                    "undo steps ${ctl.undoDepth}")
        }
    }

// Scales a step by the speed of the segment at the given position.
private fun timingSheetSrc(plan: List<EditSeg>, source: Long, duration: Long): Long {
        // With no segments, the step is returned unscaled. A missing segment counts as speed 1.0.
        // The product is truncated toward zero: with speed 2.0, a step of -50 becomes -100, and
        // with speed 0.33, a step of 50 gives 16.5 and becomes 16.
        if (plan.isEmpty()) return source
        val so = plan.getOrNull(MainTrack.segIndexAt(plan, duration.toDouble()))?.speed ?: 1.0
        return (source * so).toLong()
    }

internal fun stepStartLater(edgeMs: Long, positionMs: Long, plan: List<EditSeg>, w: TWord?, ctl: EditorController, snap: Any?, l: Pair<Int, ResolvedLine>?) {
                    // The 50 ms step is scaled by the speed of the segment under the playhead. The
                    // start steps pass `edgeMs` as the fallback seek time, so a failed read-back
                    // returns to the old start.
                    val step = timingSheetSrc(plan, 50L, positionMs)
                    timingSheetSet(w, ctl, snap, l, edgeMs, true, edgeMs + step)
                }

/**
 * The end steps take a separate `ws` as the fallback seek, because the edited edge is not the
 * start that playback resumes from.
 */
internal fun stepEndLater(edgeMs: Long, positionMs: Long, plan: List<EditSeg>, w: TWord?, ctl: EditorController, snap: Any?, l: Pair<Int, ResolvedLine>?, ws: Long) {
                    val step = timingSheetSrc(plan, 50L, positionMs)
                    timingSheetSet(w, ctl, snap, l, ws, false, edgeMs + step)
                }

internal fun stepStartEarlier(edgeMs: Long, positionMs: Long, plan: List<EditSeg>, w: TWord?, ctl: EditorController, snap: Any?, l: Pair<Int, ResolvedLine>?) {
                    val step = timingSheetSrc(plan, -50L, positionMs)
                    timingSheetSet(w, ctl, snap, l, edgeMs, true, edgeMs + step)
                }

internal fun stepEndEarlier(edgeMs: Long, positionMs: Long, plan: List<EditSeg>, w: TWord?, ctl: EditorController, snap: Any?, l: Pair<Int, ResolvedLine>?, ws: Long) {
                    val step = timingSheetSrc(plan, -50L, positionMs)
                    timingSheetSet(w, ctl, snap, l, ws, false, edgeMs + step)
                }

private fun resetShiftAll(
        ctl: EditorController, applied: MutableState<Long>,
        slider: MutableFloatState,
    ) {
        // Shifting by the negative of the total applied amount undoes every slider move in a
        // single edit. When the total is zero, no edit is made. The total must be read before it
        // is cleared, or the undo shift would be zero.
        if (readApplied(applied) != 0L) {
            ctl.edit { TimelineEdits.shiftAll(it, -readApplied(applied)) }
            Learn.timing(ctl, -readApplied(applied))
        }
        writeApplied(applied, 0L)
        slider.floatValue = 0f
        // The total is already cleared here, so the log always reports 0.
        shiftLog(ctl, "Reset", readApplied(applied))
    }

private fun applySliderShift(
        ctl: EditorController, slider: MutableFloatState,
        applied: MutableState<Long>,
    ) {
        // The slider value is truncated to whole milliseconds. Only the difference from the amount
        // already applied is shifted. For example, a slider at 120.7 becomes 120, and with 80
        // already applied, the timeline shifts by 40 and the total becomes 120.
        val raw = readSlider(slider).toLong()
        val d = raw - readApplied(applied)
        // A slider change smaller than one millisecond gives a difference of zero, so no edit,
        // timing call or log happens.
        if (d != 0L) {
            ctl.edit { TimelineEdits.shiftAll(it, d) }
            Learn.timing(ctl, d)
            writeApplied(applied, readApplied(applied) + d)
            shiftLog(ctl, "slider", readApplied(applied))
        }
    }
