/*
 * Paints parts of the editor's timeline strip and reports on trim drags. Text chips are laid out
 * left to right by passing one mutable x cursor from call to call. Keyframe diamonds and easing
 * thumbs are placed at x0 + time × pxms. A whole strip can be recorded into an Android Canvas by
 * wrapping it in a CanvasDrawScope that forwards to paintTimelineStrip. trimShift turns an active
 * trim into a rightward pixel shift for one clip, and trimLog reuses it to log where clips land,
 * using the file-level lastTrimLog to skip repeated lines.
 */
package com.rentaro.app.ui.editor.shell

import android.graphics.Canvas
import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.inspect.drawCurveThumb
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.edit.StripGestures
import com.rentaro.core.model.Curves
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.ImageBitmap
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.TWord

/** The last trim line logged; an identical line is not logged again. */
private var lastTrimLog: String? = null

/**
 * Draws a text chip with its top-left at ([cx], [y]) and moves [cx] past it.
 * Nothing is drawn when [surface] is false or [cx] has run out of room.
 */
internal fun timelineStripPaintChip(
    surface: Boolean,
    cx: Ref.FloatRef,
    x0: Float,
    xe: Float,
    d: Float,
    tm: androidx.compose.ui.text.TextMeasurer,
    scope: androidx.compose.ui.graphics.drawscope.DrawScope,
    y: Float,
    text: String,
    bg: androidx.compose.ui.graphics.Color,
    fg: androidx.compose.ui.graphics.Color,
    mono: Boolean = false,
    bold: Boolean = false,
    maxW: Int = Int.MAX_VALUE,
) {
    if (!surface) return
    // Stops once the cursor is within 12 dp of the right edge x0 + xe, so a chip never starts in
    // that last stretch; d scales every length in this function.
    if (cx.element > x0 + xe - 12f * d) return
    val font = if (mono) Fonts.geistMono else Fonts.geist
    val size = 9.sp
    // Bold wins when asked for; otherwise mono text is normal weight and proportional text is
    // semibold.
    val weight = if (bold) Wt.bold else if (mono) Wt.normal else Wt.semibold
    // The width cap is the smaller of maxW and xe less 24 dp, floored at 1 so Constraints never
    // gets a zero or negative width. For example, xe 200 at d 2 gives 152 px, and longer text ends
    // in an ellipsis.
    val avail = maxW.coerceAtMost((xe - 24f * d).toInt().coerceAtLeast(1))
    val r = tm.measure(
        text = text,
        style = TextStyle(
            color = fg, fontSize = size, fontWeight = weight,
            fontFamily = font,
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        constraints = Constraints(maxWidth = avail),
    )
    // The background is the measured text padded 4 dp left and right and 1 dp top and bottom,
    // matching the text offset below.
    scope.drawRoundRect(
        color = bg, topLeft = Offset(cx.element, y),
        size = Size(
            r.size.width + 8f * d,
            r.size.height + 2f * d,
        ),
        cornerRadius = CornerRadius(4f * d),
    )
    scope.drawText(
        r, topLeft = Offset(cx.element + 4f * d, y + 1f * d)
    )
    // Advances by the 8 dp of padding plus a 4 dp gap. A 50 px label at d 2 gives a 66 px chip and
    // moves cx by 74 px.
    cx.element += r.size.width + 12f * d
}

/**
 * Paints the strip into [rec] through a [CanvasDrawScope] that is [width] wide
 * and as tall as [scope].
 */
internal fun timelineStripRecord(
    scope: DrawScope,
    pxPerMs: Float,
    scale: Float,
    measurer: TextMeasurer,
    controller: EditorController,
    blocks: List<StripBlock?>,
    spinnerAngle: State<Float>?,
    showSounds: Boolean,
    sounds: List<LaneSound>,
    editor: TrackEditor,
    packed: LayerRows.Packed,
    layersTop: Int,
    layerRows: List<LayerRows.Layer>,
    pickedLayers: Set<String>,
    selectedLayer: LayerRows.Layer?,
    clipTop: Int,
    clipExtra: Int,
    mainEndMs: Long,
    strip: ThumbStrip?,
    clips: List<MainClip>,
    spans: Map<String, MainTrack.Span>,
    clip: MainClip?,
    rulerState: MutableFloatState,
    playheadMs: Long,
    words: List<TWord>,
    trimState: MutableState<Triple<String, Long, Long>?>,
    layerLabels: Map<String, String>,
    trimShiftState: MutableState<Pair<String, Double>?>,
    editSegs: List<EditSeg>,
    waveform: FloatArray?,
    thumbCache: HashMap<String, ImageBitmap?>,
    kfState: MutableState<Long?>,
    rec: Canvas,
    scrollMs: Long,
    originX: Float,
    width: Float,
) {
    // Density comes from scope and height from scope.size, but width comes from the width
    // argument, so the recorded area can differ in width from the on-screen scope.
    CanvasDrawScope().draw(
        scope, scope.layoutDirection, androidx.compose.ui.graphics.Canvas(rec),
        Size(width, scope.size.height),
    ) {
        // Every input is forwarded unchanged, with the record scope as the drawing target.
        paintTimelineStrip(
            this, pxPerMs, scale, measurer, controller, blocks, spinnerAngle, showSounds, sounds, editor, packed, layersTop,
            layerRows, pickedLayers, selectedLayer, clipTop, clipExtra, mainEndMs, strip, clips, spans, clip, rulerState, playheadMs, words,
            trimState, layerLabels, trimShiftState, editSegs, waveform, thumbCache, kfState, scrollMs, originX, 1,
        )
    }
}

/** Trim-drag shift: (index of the clip to move right, rightward px). */
internal fun trimShift(
    clips: List<MainClip>,
    spans: Map<String, MainTrack.Span>,
    startTrim: Pair<String, Double>?,
    pxms: Float,
): Pair<Int, Float>? {
    if (startTrim == null) return null
    val (cid, ems) = startTrim
    val i = clips.indexOfFirst { it.id == cid }
    // A clip missing from spans or from clips gives null, and so does a zero or negative shift, so
    // callers see no shift at all.
    val es = spans[cid]?.outB ?: return null
    if (i < 0) return null
    val shift = StripGestures.trimShiftPx(ems, es, pxms.toDouble()).toFloat()
    return if (shift > 0) i to shift else null
}

/**
 * Logs what the trim drag is doing: where the trimmed clip is drawn (x, with
 * the trim shift, and its edit ms), where the next clip starts, the playhead
 * and the undo depth. A line identical to the last one is not logged again.
 */
fun trimLog(
    ctl: EditorController,
    id: String,
    start: Boolean,
    startTrim: Pair<String, Double>?,
    mid: Float,
    pxms: Float,
    what: String,
) {
    val sp = ctl.track
    val spans = sp.spans()
    val span = spans[id] ?: return
    // Falls back to 0 when trimShift gives null. The same shift is added to every x below.
    val shift = trimShift(sp.clips, spans, startTrim, pxms)?.second ?: 0f
    val idx = sp.clips.indexOfFirst { it.id == id }
    // This is null when id is the last clip, and the log then prints the next clip as null.
    val nextSpan = sp.clips.getOrNull(idx + 1)?.let { spans[it.id] }
    // Screen x of an edit time, placed relative to the playhead drawn at mid.
    fun x(t: Double) = (mid + (t - ctl.positionMs).toFloat() * pxms).roundToInt()
    // Example: mid 540, playhead 1000 ms, pxms 0.1 and outA 1500 give x 590 before the shift.
    val left = x(span.outA) + shift.roundToInt()
    val right = x(span.outB) + shift.roundToInt()
    val next = nextSpan?.let { x(it.outA) + shift.roundToInt() }
    val line = "clip ${if (start) "start" else "end"} trim $what: " +
        "the clip drawn x $left..$right (edit ${span.outA.roundToInt()}-" +
        "${span.outB.roundToInt()} ms), the next clip at x $next, " +
        "playhead ${ctl.positionMs} ms at x ${mid.roundToInt()}; " +
        "undo steps ${ctl.undoDepth}"
    // lastTrimLog is shared by every call, so only back-to-back duplicates are dropped. Two lines
    // that alternate are both logged each time.
    if (line != lastTrimLog) {
        lastTrimLog = line
        Log.i("RentaroTouch", line)
    }
}

/**
 * Draws keyframe marks in one row centered at y. Each key time t is placed at x0 + t × pxms, and
 * the key equal to picked is enlarged and ringed.
 */
internal fun DrawScope.kfMarks(
    kf: Map<String, List<Keyframe>>, x0: Float, pxms: Float,
    y: Float, picked: Long?, d: Float,
) {
    // With fewer than two times, the easing loop below runs zero times and only the diamonds are
    // drawn.
    val times = KfMarks.times(kf)
    // Easing hints: a curve thumb at the midpoint between adjacent keys,
    // drawn beneath the key diamonds and skipped where the gap is under 28 dp.
    for (i in 0 until times.size - 1) {
        val xa = x0 + times[i] * pxms
        val xb = x0 + times[i + 1] * pxms
        if (xb - xa < 28f * d) continue
        // The easing comes from the earlier key of each pair. The thumb is a 16 dp square centered
        // on the midpoint, tinted amber only when that key has an easing.
        val ease = KfMarks.easeAt(kf, times[i])
        drawCurveThumb(
            ease, Offset((xa + xb) / 2f - 8f * d, y - 8f * d), 16f * d,
            if (ease != null) W.amber200 else W.white(0.45f), d,
        )
    }
    for (t in times) {
        val ease = KfMarks.easeAt(kf, t)
        val custom = ease != null && Curves.isCustom(ease)
        val popped = picked == t
        // 5 dp × √2 is the half-diagonal of a 10 dp square turned 45°. At d 2 that is about 14.1
        // px, or 17.7 px when picked.
        val r = 5f * d * 1.4142f * if (popped) 1.25f else 1f
        val cx = x0 + t * pxms
        val diamond = Path().apply {
            moveTo(cx, y - r); lineTo(cx + r, y); lineTo(cx, y + r); lineTo(cx - r, y)
            close()
        }
        // The fill is white for a key without easing, amber400 for a custom curve and amber300 for
        // any other easing. The outline that follows is darker amber for custom curves.
        drawPath(
            diamond, color = if (ease == null) W.white
            else if (custom) W.amber400 else W.amber300,
        )
        drawPath(
            diamond, color = if (custom) W.amber950.a(0.8f) else W.black(0.7f),
            style = Stroke(width = 1f * d, join = StrokeJoin.Round),
        )
        if (popped) {
            // The halo sits 1.6 dp outside the diamond, about 20.9 px from the center for a picked
            // key at d 2.
            val hr = r + 1.6f * d
            val halo = Path().apply {
                moveTo(cx, y - hr); lineTo(cx + hr, y)
                lineTo(cx, y + hr); lineTo(cx - hr, y); close()
            }
            drawPath(halo, color = W.amber100, style = Stroke(width = 1f * d))
        }
    }
}
