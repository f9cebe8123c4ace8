/*
 * Builds keyframe and timeline pieces for the editor shell. KfGraphSheet finds a clip and the
 * keyframe stretch at a given time. It then gives CurveSheet a target whose ease callback patches
 * that clip's keyframes through the track. The small helpers map a word or line index to its start
 * and end, gate strip logging on TouchDemo.log, and format a clip length. drawRuler steps through
 * tick times across a range and draws ticks and second labels relative to a centre position.
 */
package com.rentaro.app.ui.editor.shell

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.CurveSheet
import com.rentaro.app.ui.editor.inspect.CurveTarget
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.model.Kf

// Curve editor for the keyframe stretch of a clip at the given time.
@Composable
internal fun KfGraphSheet(
    ctl: EditorController,
    at: Pair<String, Long>,
    onClose: () -> Unit,
) {
    val (id, linePos) = at
    // If no clip matches, or no stretch covers linePos, nothing is drawn.
    val clip = ctl.track.clips.firstOrNull { it.id == id } ?: return
    val stripStretch = KfMarks.stretchOf(clip.kf, linePos) ?: return
    // Keyed on at, so the log line is written once per opened stretch rather than on every
    // recomposition.
    if (TouchDemo.log) LaunchedEffect(at) {
        val p = KfMarks.nameOf(stripStretch.props)
        Log.i("RentaroTouch", "kf graph open: $p ${stripStretch.fromT}-${stripStretch.toT} ms " +
            "(${stripStretch.ease ?: "linear"})")
    }
    val prop = KfMarks.nameOf(stripStretch.props)
    CurveSheet(
        target =
            CurveTarget(
                prop = prop,
                fromMs = stripStretch.fromT,
                toMs = stripStretch.toT,
                ease = stripStretch.ease,
                // Sets the outgoing ease of the keys in this stretch.
                setEase = { e ->
                    ctl.track.patchClip(id, "kf-$id") {
                        // Passes fromT + 1, one millisecond past the stretch start, as the time at
                        // which the ease is set for the stretch's props.
                        it.copy(kf = Kf.setEaseAt(it.kf, stripStretch.props, stripStretch.fromT + 1, e))
                    }
                },
            ),
        onClose = onClose,
    )
}

/**
 * Returns null when i is outside the selected list.
 */
private fun blocksOf(ctl: EditorController, wordsMode: Boolean, i: Int): Pair<Long, Long>? =
    if (wordsMode) ctl.words.getOrNull(i)?.let { it.startMs to it.endMs } else ctl.lines.getOrNull(i)?.let { it.startMs to it.endMs }

internal fun stripLog(msg: String) {
    if (TouchDemo.log) android.util.Log.i("RentaroTouch", "strip: $msg")
}

internal fun clipLen(ms: Long): String {
    // Negative lengths count as zero. For 75000 ms, s is 75, so the minutes part is 1 and the
    // seconds come from after the colon of mmss(75000).
    val s = ms.coerceAtLeast(0) / 1000.0
    return if (s < 60) "${EditorShell.oneDecimal(s)}s" else "${(s / 60.0).toInt()}:${EditorShell.mmss(ms).substringAfter(':')}"
}

internal fun DrawScope.drawRuler(
    pps: Float,
    pos: Long,
    cx: Float,
    pxms: Float,
    d: Float,
    measurer: TextMeasurer,
    from: Long,
    to: Long,
) {
    val tickSec = EditorShell.rulerTickSec(pps)
    val majorSec = tickSec * 2
    val tickMs = tickSec * 1000L
    // Floors the clamped start to a tick multiple, so ticks sit on a fixed grid whatever from is.
    // For tickSec 5 and from 12300, t starts at 10000.
    var t = (from.coerceAtLeast(0) / tickMs) * tickMs
    val style = TextStyle(color = W.zinc600, fontSize = 8.5.sp, fontFamily = Fonts.geistMono)
    while (t <= to) {
        // Time pos lands at cx, and each millisecond away from it shifts x by pxms pixels.
        val x = cx + (t - pos) * pxms
        // Every second tick interval gets a taller tick and a seconds label.
        val major = t % (majorSec * 1000L) == 0L
        val h = if (major) 10 else 6
        drawRect(
            color = W.white(0.08f),
            topLeft = Offset(x, 4f * d),
            size = Size(1f, h * d),
        )
        if (major) {
            val sec = (t / 1000L).toInt()
            val txt =
                com.rentaro.app.ui.editor.shell.RulerLabels.get(sec) {
                    measurer.measure(com.rentaro.app.ui.editor.shell.RulerLabels.text(sec), style)
                }
            drawText(txt, topLeft = Offset(x + 4f * d, 4f * d - 2f * d))
        }
        t += tickMs
    }
}
