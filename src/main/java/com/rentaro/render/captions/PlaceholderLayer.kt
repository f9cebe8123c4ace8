/*
 * Lays out each caption line's words, upper-cased, in one or two rows centered on the box and
 * paints them over row backgrounds, accenting and popping in the most recently started word.
 * layout() measures and scales the words into a private Layout of placed runs and row rectangles,
 * and drawLine() casts that object back and paints it at time t. stateKey() returns moving(t)
 * during each word's first 120 ms and otherwise the count of spoken words.
 */
package com.rentaro.render.captions

import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow

/**
 * Fallback caption layer: upper-cased Montserrat words on row backgrounds, with
 * the current word accented and popping in.
 */
class PlaceholderLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int, h: Int,
) : CaptionLayer(lines, style, w, h) {

    /**
     * One soft shadow, 2 px below the glyphs, passed as the outline in every paint call.
     */
    private val outline = listOf(
        Shadow(0f, 2f, Ink.textShadowSigma(6f), Color.argb(170, 0, 0, 0))
    )

    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // While any word is under 120 ms past its start, the key follows t; afterwards it only
        // changes when another word is spoken.
        if (line.words.any { t >= it.startMs && t < it.startMs + 120 }) return moving(t) // pop-in: the settling word moves
        return spokenCount(line, t).toLong()
    }

    private class Placed(val w: TWord, val run: Run, val x: Float, val baseline: Float)
    private class Row(val left: Float, val right: Float, val top: Float, val bottom: Float)
    private class Layout(val words: List<Placed>, val rows: List<Row>)

    override fun layout(i: Int, line: ResolvedLine): Any {
        val words = line.words
        val texts = words.map { kit.text(it, Script.upper(it.text)) }
        val size = sz(19f); val gap = kit.wordGap(6f); val weight = 800

        /**
         * Two rows only when twoLines is set and the break index is positive, e.g. five words with
         * a break at 2 give [0,1] and [2,3,4].
         */
        fun rows() = if (!twoLines) listOf(words.indices.toList())
        else Rows.twoLineBreak(words).let { k ->
            if (k <= 0) listOf(words.indices.toList()) else listOf((0 until k).toList(), (k until words.size).toList())
        }

        // Every row must fit 90% of the box; the tightest row sets the common scale.
        val fitF = kit.fwf(Fit.fontWidthFactor("'Montserrat'"))
        /**
         * Below a fontScale of 1 the fit size is divided by it before measuring.
         */
        val fitItems = texts.mapIndexed { i, t -> Fit.Item(t, size * kit.zoom(words[i]) / if (fontScale < 1f) fontScale else 1f, fitF, 0f, weight) }
        val k = rows()
        val scale = k.minOf { Fit.fitRowScale(it.map { i -> fitItems[i] }, gap, boxPx * 0.9f) }
        val fontPx = Fit.fitPx(size, scale)
        val runs = words.mapIndexed { i, wd ->
            val f = fontPx * kit.zoom(wd)
            val fam = when {
                // Non-Latin words are set in the Indic faces.
                Script.nonLatin(wd.text) -> IndicFaces.font(wd.text, weight)
                else -> kit.font(Fonts.MONTSERRAT, weight, false, f, wd)
            }
            // Indic metrics are attached only to non-Latin words.
            Run(texts[i], fam, f, s, kit.lsEm(f, 0f, wd), if (Script.nonLatin(wd.text)) IndicFaces.metricsFor(wd.text) else null)
        }
        val lineH = fontPx * 1.25f; val wrapGap = kit.wrapGap(0f)
        /**
         * E.g. fontPx 40 gives lineH 50; with two rows and wrapGap 4, blockH = 100 + 4 = 104.
         */
        val blockH = k.size * lineH + (k.size - 1) * wrapGap
        /**
         * Row width is its run widths plus one gap between each pair of words.
         */
        val lineW = k.map { it.sumOf { i -> runs[i].width.toDouble() }.toFloat() + (it.size - 1) * gap }
        val blockW = lineW.max()

        val laidOut = ArrayList<Placed>()
        val row = ArrayList<Row>()
        k.forEachIndexed { ln, idxs ->
            val y0 = cy - blockH / 2f + ln * (lineH + wrapGap)
            // The block is centered on cx, and alignLeft places each row inside it.
            val x0 = kit.alignLeft(cx - blockW / 2f, blockW, lineW[ln])
            var x = x0
            idxs.forEach { i -> laidOut.add(Placed(words[i], runs[i], x, runs[i].baselineIn(y0, 1.25f))); x += runs[i].width + gap }
            // The loop leaves a trailing gap after the last word, so it is subtracted from the
            // right edge.
            row.add(Row(x0, x - gap, y0, y0 + lineH))
        }
        return Layout(laidOut, row)
    }

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        // Requires the object built by this class's layout().
        val plan = layout as Layout
        val rows = plan.rows.map { floatArrayOf(it.left, it.top, it.right, it.bottom) }
        kit.rowBackground(canvas, rows)
        // -1 before any word has started, so no word is accented.
        val cur = plan.words.indexOfLast { it.w.startMs <= t }
        plan.words.forEachIndexed { wi, p ->
            val color = p.w.color ?: if (wi == cur) (accentColor ?: 0xFFFFE600.toInt()) else textColor
            val pop = if (wi == cur) Motion.popIn(t.toFloat(), p.w.startMs.toFloat(), false, false) else Pose.REST
            kit.paint(canvas, p.w, p.run, p.x, p.baseline, t, color, null, outline, pose = pop)
        }
    }
}
