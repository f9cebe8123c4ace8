/*
 * Renders a caption line where words pop in one by one. Each word starts half-size, slightly
 * rotated and transparent, then settles. Some words get a rounded marker swash behind them, and
 * the emphasis word gets an oval pen stroke that traces itself around it. `roles` chooses those
 * words. `layout` sizes and wraps the words and freezes per-word geometry, tilt and corner radii
 * into a `Layout`. `drawLine` reads that `Layout` on every frame and animates each word from its
 * start time. `drawMarker` and `drawCircle` reuse the class's `Paint`, `Path`, `PathMeasure` and
 * `RectF` fields rather than allocating them per draw.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Shader
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.AuraText
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

/**
 * Scribble — handwritten words that pop in with a small tilt. Highlighted
 * words get a marker swash behind them, and the emphasis word gets a pen
 * circle drawn around it after it lands.
 */
class ScribbleLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int
) : CaptionLayer(lines, style, w, h) {

    private val base get() = sz(16f)
    /**
     * Rescales a size given for a 16-unit base to the current base, rounded through `Fit.jsRound`
     * and never below 1. For example, with base 32, `scale(7f)` gives 14.
     */
    private fun scale(n: Float) = max(1f, Fit.jsRound(n * base / 16f))

    // Role palette. Kit slot colours win; the note falls back to the user's
    // text colour and the marker/pen to the accent colour.
    private val note: Int get() = kit.slotColor("noteColor") ?: userText ?: 0xFFFDFAF3.toInt()
    private val marker: Int get() = kit.slotColor("markerColor") ?: accentColor ?: 0xFFFFE042.toInt()
    private val pen: Int get() = kit.slotColor("penColor") ?: accentColor ?: 0xFFFF5D5D.toInt()
    private val ink: Int get() = kit.slotColor("inkColor") ?: 0xFF241C12.toInt()

    /** The marked word indices and the emphasis (circled) word index. */
    private fun roles(ws: List<TWord>): Pair<List<Int>, Int> {
        // Is -1 when no word is emphasised, so the `it != accIdx` filters below then keep every
        // index.
        val accIdx = ws.indexOfFirst { isEmph(it) }
        // An explicit Highlight edit claims the marker role.
        val hi = ws.indices.filter { it != accIdx && style.words[ws[it].id]?.highlight == true }
        if (hi.isNotEmpty()) return hi to accIdx
        // Fallback marker choice: non-structural words ranked by cleaned length, longest first,
        // with ties going to the earlier index.
        val rest = ws.indices.filter { it != accIdx && !AuraText.structural(ws[it].text) }
        val ranked = rest.sortedWith(
            compareBy({ -AuraText.clean(ws[it].text).length }, { it })
        )
        // Marks round(size/3) words, clamped to 1..3 and to the number of candidates. Seven words
        // give 2 and twelve words give 3, and the chosen indices are sorted back into reading
        // order.
        val nUnderline = minOf(ranked.size, minOf(3, max(1, Fit.jsRound(ws.size / 3f).toInt())))
        return ranked.take(nUnderline).sorted() to accIdx
    }

    /**
     * Seconds from this word's start to the next word's start, or to its own end for the last
     * word, floored at 0.05.
     */
    private fun roomSec(ws: List<TWord>, i: Int): Float {
        val next = ws.getOrNull(i + 1)
        val room = ((next?.startMs ?: ws[i].endMs) - ws[i].startMs) / 1000f
        return max(0.05f, room)
    }

    /**
     * Returns `moving(t)` while any word is inside its entry window, and otherwise the count of
     * words already started. The window is clamp(room/0.9, 0.28, 1) × 0.88 seconds, divided by
     * speed. For example, room 0.45 s at speed 1 gives 0.5 × 0.88 = 440 ms.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        val speed = kitOf(i).animSpeed
        return run {
        var base = 0L
        line.words.forEachIndexed { j, w ->
            val enter = (roomSec(line.words, j) / 0.9f).coerceIn(0.28f, 1f) * 0.88f * 1000f / speed
            if (t >= w.startMs && t < w.startMs + enter) return@run moving(t)
            if (t >= w.startMs) base++
        }
        base
    }
    }

    private class Item(val run: Run, val fs: Float)

    /**
     * `pf` is the clamped room ratio that stretches or shortens every entry timing of the word in
     * `drawLine`.
     */
    private class Placed(
        val w: TWord, val i: Int,
        val run: Run,
        val boxL: Float, val boxT: Float, val boxW: Float, val boxH: Float,
        val baseline: Float,
        val marked: Boolean, val circled: Boolean,
        val color: Int, val rot: Float, val tilt: Float,
        val radii: FloatArray, val pf: Float
    )

    private class Layout(
        val words: List<Placed>,
        val rows: List<RowRect>,
        val marker: Int,
        val pen: Int
    )

    private class RowRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

    override fun layout(i: Int, line: ResolvedLine): Any {
        val ws = line.words
        /**
         * Reading `ws[0]` requires a non-empty line. That first id also seeds every random value
         * below.
         */
        val id = ws[0].id
        /**
         * Keeps the marked-word width check to 94% of the box.
         */
        val maxW = boxPx * 0.94f
        val (underlined, accIdx) = roles(ws)
        val circleIdx = accIdx

        val radiiBank = arrayOf(
            floatArrayOf(scale(8f), scale(14f), scale(10f), scale(12f), scale(14f), scale(8f), scale(13f), scale(9f)),
            floatArrayOf(scale(12f), scale(9f), scale(15f), scale(8f), scale(9f), scale(13f), scale(8f), scale(14f)),
            floatArrayOf(scale(10f), scale(12f), scale(8f), scale(15f), scale(12f), scale(9f), scale(14f), scale(8f))
        )

        // Marked words are set larger; the emphasis word follows the kit's
        // emphasis size.
        val jitCount = if (underlined.size > 1) 1.1f else 1.35f
        val items = ws.mapIndexed { i, w ->
            val indic = Script.nonLatin(w.text)
            // Size factor: marked words use 1.1 when several are marked and 1.35 when only one is.
            // The emphasis word uses the kit's emphasis size relative to 1.4, and non-Latin script
            // adds 8%.
            var f = (if (i in underlined) jitCount else if (i == circleIdx) kit.emphSizeNative(1.652f) / 1.4f else 1f) *
                (if (indic) 1.08f else 1f)
            f = Fit.jsRound(f * base * kit.zoom(w))
            val txt = kit.text(w, w.text)
            if (i in underlined) {
                val width0 = AuraText.estWidth(txt, f, kit.fwf(1f))
                // Shrinks a marked word proportionally so its estimated width fits 92% of `maxW`,
                // floored and never below `scale(10f)`. For example, a limit of 460 with f 40 and
                // width 575 gives 460 × 40 / 575 = 32.
                if (width0 > maxW * 0.92f) {
                    f = max(scale(10f), Math.floor((maxW * 0.92f * f / width0).toDouble()).toFloat())
                }
            }
            val font = if (indic) IndicFaces.font(w.text, 700)
                       else kit.font(kit.slotFamily("font", Fonts.CAVEAT), 700, kit.slotItalic("font", false), f, w)
            Item(
                Run(txt, font, f, s,
                    kit.lsEm(f, 0f, w),
                    if (indic) IndicFaces.metricsFor(w.text) else null),
                f
            )
        }

        val gap = kit.wordGap(scale(7f))
        val lineGap = kit.wrapGap(scale(3f))
        val breakBefore = if (twoLines) Rows.twoLineBreak(ws) else -1
        val rows = ArrayList<IntRange>()
        var start = 0
        var width = 0f
        /**
         * Greedy wrapping that measures against the full `boxPx`. A word opens a new row only when
         * it is not already first in its row and it is the forced two-line break or would
         * overflow. A `breakBefore` of -1 never matches.
         */
        for (k in ws.indices) {
            val add = items[k].run.width + (if (k > start) gap else 0f)
            if (k > start && (k == breakBefore || width + add > boxPx)) {
                rows.add(start until k)
                start = k
                width = items[k].run.width
            } else width += add
        }
        /**
         * The last row is appended after the loop, so there is always at least one row.
         */
        rows.add(start until ws.size)

        /**
         * Each row is 1.3 times its largest font size tall, and every word is centred vertically
         * inside that height.
         */
        val rowFs = rows.map { r -> r.maxOf { items[it].fs * 1.3f } }
        val puffH = scale(6f) + rowFs.sum() + (rows.size - 1) * lineGap + scale(4f)
        /**
         * The block is centred on `cy`, with `scale(6f)` top padding and `scale(4f)` bottom
         * padding included in `puffH`.
         */
        var top = cy - puffH / 2f + scale(6f)
        val laid = ArrayList<Placed>()
        val rowRects = ArrayList<RowRect>()
        val rowW = rows.map { r -> r.sumOf { items[it].run.width.toDouble() }.toFloat() + (r.count() - 1) * gap }
        val puffW = rowW.max()
        val noteFill = note
        val inkColor = ink
        rows.forEachIndexed { row, range ->
            var x = kit.alignLeft(cx - puffW / 2f, puffW, rowW[row])
            rowRects.add(RowRect(x, top, x + rowW[row], top + rowFs[row]))
            for (k in range) {
                val wordH = items[k].fs * 1.3f
                val y = top + (rowFs[row] - wordH) / 2f
                val w = ws[k]
                val isUl = k in underlined
                // Marked words use the ink colour so they read on the marker. Other words use
                // their own colour, then the accent colour for the circled word, then the note
                // colour.
                val ink = if (isUl) inkColor else w.color ?: (if (k == circleIdx) accentColor else null) ?: noteFill
                val pf = (roomSec(ws, k) / 0.9f).coerceIn(0.28f, 1f)
                laid.add(
                    Placed(
                        w, k, items[k].run, x, y, items[k].run.width, wordH,
                        y + items[k].run.above(1.3f),
                        isUl, k == circleIdx, ink,
                        rot = (Motion.random("${id}:rot$k") * 6.0 - 3.0).toFloat(),
                        tilt = String.format(Locale.ROOT, "%.1f", Motion.random("${id}:ct$k") * 8.0 - 4.0).toFloat(),
                        radii = radiiBank[floor(Motion.random("${id}:hr$k") * 3.0).toInt()],
                        pf = pf
                    )
                )
                x += items[k].run.width + gap
            }
            top += rowFs[row] + lineGap
        }
        return Layout(laid, rowRects, marker, pen)
    }

    override fun drawLine(
        canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, tMs: Double
    ) {
        val L = layout as Layout
        L.rows.forEach { r -> kit.rowBackground(canvas, r.left, r.top, r.right, r.bottom) }
        for (p in L.words) {
            // Elapsed seconds since the word's start, scaled by animation speed. Words that have
            // not started yet are skipped.
            val fly = ((tMs - p.w.startMs) / 1000.0 * kit.animSpeed).toFloat()
            if (fly < 0f) continue
            // When the kit supplies an entry pose, that pose replaces the built-in pop. The marker
            // is then drawn full and the circle at its final 0.88.
            val inP = kit.inAnimPose(p.w.startMs.toDouble(), tMs, scale(10f))
            if (inP != null) {
                // Marker first, then the word, then the circle on top.
                if (p.marked) drawMarker(canvas, p, 1f, L.marker)
                kit.paint(canvas, p.w, p.run, p.boxL, p.baseline, tMs, p.color, pose = inP)
                if (p.circled) drawCircle(canvas, p, 0.88f, L.pen)
                continue
            }

            // The pop lasts pf × 0.42 s. Opacity is full by 45% of it, scale runs 0.5 → 1 through
            // `backOut`, and rotation begins 8° behind `p.rot`.
            val t = fly / (p.pf * 0.42f)
            val prog = Motion.clamp01(t)
            val b = Motion.backOut(prog)
            val op = Motion.clamp01(prog * 2.2f)
            val sc = b * 0.5f + 0.5f
            val rot = p.rot - (1 - b) * 8f
            // With pf 1, the marker sweeps in from 0.26 s to 0.56 s and the pen from 0.38 s to
            // 0.88 s. The pen stops at 0.88 of the outline, so the oval stays open.
            val marker = Motion.easeOut(Motion.clamp01((fly - p.pf * 0.26f) / (p.pf * 0.3f)))
            val pen = Motion.easeOut(Motion.clamp01((fly - p.pf * 0.38f) / (p.pf * 0.5f))) * 0.88f

            canvas.save()
            // Layout units are multiplied by `s` to reach pixels. Scale and rotation pivot on the
            // word box centre.
            val pcx = (p.boxL + p.boxW / 2f) * s
            val pcy = (p.boxT + p.boxH / 2f) * s
            canvas.translate(pcx, pcy)
            canvas.scale(sc, sc)
            canvas.rotate(rot)
            canvas.translate(-pcx, -pcy)
            val wa = (op * 255f).toInt().coerceIn(0, 255)
            // An offscreen layer is used only while the word is partly transparent. Its bounds
            // extend one box width and height on each side to take in the marker, the circle and
            // the rotation.
            val useLayer = wa < 255
            if (useLayer) {
                canvas.saveLayerAlpha(
                    (p.boxL - p.boxW) * s, (p.boxT - p.boxH) * s,
                    (p.boxL + p.boxW * 2) * s, (p.boxT + p.boxH * 2) * s, wa
                )
            }
            // Marker first so the word draws on top of it; marked words
            // skip the text shadow.
            if (p.marked && marker > 0f) drawMarker(canvas, p, marker, L.marker)
            val ns = if (!p.marked) listOf(Shadow(0f, scale(2f), Ink.textShadowSigma(scale(6f)), Color.argb(140, 30, 20, 10))) else emptyList()
            kit.paint(canvas, p.w, p.run, p.boxL, p.baseline, tMs, p.color, shadows = ns)
            if (p.circled && pen > 0f) drawCircle(canvas, p, pen, L.pen)
            if (useLayer) canvas.restore()
            canvas.restore()
        }
    }

    private fun drawMarker(canvas: Canvas, p: Placed, sw: Float, marker: Int) {
        // The swash box reaches 6% past the left edge and 8% past the right, starts 6% below the
        // top, and ends 2% below the bottom.
        val mx = p.boxL - p.boxW * 0.06f
        val mr = p.boxL + p.boxW + p.boxW * 0.08f
        val mt = p.boxT + p.boxH * 0.06f
        val mb = p.boxT + p.boxH + p.boxH * 0.02f
        canvas.save()
        // Scaling horizontally by `sw` around the left edge makes the swash grow from left to
        // right. It is also skewed by -5°.
        canvas.translate(s * mx, (mt + mb) / 2f * s)
        canvas.scale(sw, 1f)
        canvas.skew(tan(Math.toRadians(-5.0)).toFloat(), 0f)
        canvas.translate(-s * mx, -(mt + mb) / 2f * s)
        rect.set(s * mx, s * mt, s * mr, s * mb)
        // The radii are rx/ry roles: scale them down so the corner sums
        // along each edge never exceed the width/height it spans.
        val bw = mr - mx
        val bh = mb - mt
        val rr = p.radii
        // `rr[0..3]` are horizontal radii for the top-left, top-right, bottom-right and
        // bottom-left corners, and `rr[4..7]` are the matching vertical radii. For example, bh 20
        // with `rr[4]` + `rr[7]` = 28 gives fit ≈ 0.714 for all corners.
        val fit = minOf(
            1f,
            bw / (rr[0] + rr[1]), bw / (rr[3] + rr[2]),
            bh / (rr[4] + rr[7]), bh / (rr[5] + rr[6])
        )
        // Interleaves the radii into the x/y pairs that `addRoundRect` expects, corner by corner
        // clockwise from the top-left.
        val f = floatArrayOf(
            rr[0] * fit * s, rr[4] * fit * s, rr[1] * fit * s, rr[5] * fit * s,
            rr[2] * fit * s, rr[6] * fit * s, rr[3] * fit * s, rr[7] * fit * s
        )
        path.reset(); path.addRoundRect(rect, f, Path.Direction.CW)
        // The angle counts 0° as up and 90° as right, so 94° points right and slightly down.
        // `reach` is half the rect's extent along that direction, so the gradient spans the whole
        // swash.
        val ang = Math.toRadians(94.0)
        val rdx = sin(ang).toFloat()
        val rdy = (-cos(ang)).toFloat()
        val reach = (abs(rect.width() * rdx) + abs(rect.height() * rdy)) / 2f
        val cx = rect.centerX(); val cyC = rect.centerY()
        // Forces the marker opaque. The middle stop at 55% drops alpha to 0xDD for a faint streak.
        val mk = marker or -0x1000000
        fillPaint.shader = LinearGradient(
            cx - rdx * reach, cyC - rdy * reach, cx + rdx * reach, cyC + rdy * reach,
            intArrayOf(mk, (mk and 0xFFFFFF) or 0xDD000000.toInt(), mk),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawPath(path, fillPaint)
        canvas.restore()
    }

    /**
     * These objects are shared by both draw helpers. Each marker call replaces `fillPaint`'s
     * shader.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val penPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()
    private val seg = Path()
    private val pm = PathMeasure()
    private val rect = RectF()

    private fun drawCircle(canvas: Canvas, p: Placed, dp: Float, pen: Int) {
        // Maps a 100×60 unit box onto the word box enlarged to 124% × 132% and centred on it. All
        // coordinates below are in those units.
        val ox = (p.boxL - p.boxW * 0.12f) * s
        val oy = (p.boxT - p.boxH * 0.16f) * s
        val sw = p.boxW * 1.24f * s / 100f
        val sh = p.boxH * 1.32f * s / 60f
        canvas.save()
        canvas.translate(ox, oy)
        canvas.scale(sw, sh)
        // The tilt pivots on the unit box centre.
        canvas.rotate(p.tilt, 50f, 30f)
        path.reset()
        path.addOval(RectF(4f, 5f, 96f, 55f), Path.Direction.CW)
        pm.setPath(path, false)
        seg.reset()
        // Reveal the circle by drawing only the first part of its outline.
        pm.getSegment(0f, pm.length * dp, seg, true)
        // A word colour takes precedence over the pen colour.
        penPaint.color = p.w.color ?: pen
        // The width is in unit-box space, so the on-screen thickness follows `sw` and `sh` and can
        // differ between horizontal and vertical strokes.
        penPaint.strokeWidth = 3f
        canvas.drawPath(seg, penPaint)
        canvas.restore()
    }
}
