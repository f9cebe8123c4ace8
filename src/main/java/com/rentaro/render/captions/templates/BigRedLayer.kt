/*
 * Splits each line into emphasis words and body words and builds a layout centered on the line's
 * anchor (cx, cy). The emphasis words become upper-cased title cards, wrapped greedily and stacked
 * vertically. The other words form a fitted body block with one background rectangle per row.
 * layout computes every position once and stores it in a Layout; drawLine casts it back and paints
 * the stretched, glowing titles, then the row backgrounds, then only the body words whose startMs
 * has passed. stateKey counts started body words, so the key changes only when another body word
 * appears.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph
import com.rentaro.render.captions.engine.shade

/** Emphasis words as big red title cards with a glow; the other words as a fitted body block on
 *  row backgrounds. Both blocks are centered on the line's anchor. Body words appear once
 *  spoken. */
class BigRedLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int)
    : CaptionLayer(lines, style, w, h) {

    /**
     * Titles are always drawn, so only body words count here. Body words starting at 0, 400 and
     * 900 ms give a key of 2 at t = 500.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double) =
        line.words.count { !it.isEmph && it.startMs <= t }.toLong()

    // Horizontal gradient across each title card.
    private val grad = intArrayOf(0xFFC9302F.toInt(), 0xFFD53E3E.toInt(), 0xFFE68C8C.toInt(), 0xFFD53E3E.toInt(), 0xFFC9302F.toInt())
    /**
     * Each stop pairs with a color in grad: the lightest red sits at the center, and the darker
     * reds repeat symmetrically toward both edges.
     */
    private val gradStops = floatArrayOf(0f, 0.18f, 0.5f, 0.82f, 1f)
    /**
     * drawLine applies this about each card's vertical pivot, so glyphs grow up and down while x
     * positions stay the same.
     */
    private val stretch = 1.35f                  // vertical stretch on the title glyphs

    private class Word(val w: TWord, val run: Run, val x: Float, val baseline: Float, val color: Int)
    private class Row(val left: Float, val right: Float, val top: Float, val bottom: Float)
    private class Title(
        val w: TWord, val run: Run, val x: Float, val baseline: Float,
        val boxTop: Float, val boxLeft: Float, val boxW: Float,
        val solid: Int?, val glow: Int, // solid fill color (null: gradient) | glow tint
    )
    /**
     * glowPx is one value shared by every title, derived from the fitted hero size.
     */
    private class Layout(val titles: List<Title>, val words: List<Word>, val titleCy: Float,
                         val glowPx: Float, val rows: List<Row>)

    // Non-Latin text uses the Indic face; Latin text uses Tinos Bold through the kit's type settings.
    private fun runOf(w: TWord, text: String, px: Float, keep: Boolean): Run =
        if (Script.nonLatin(text)) Run(text, IndicFaces.font(text, 700), px, s, metrics = IndicFaces.metricsFor(text))
        else Run(text, kit.font(Fonts.TINOS_BOLD, 700, px = px, w = w, keep = keep), px, s, kit.lsEm(px, 0f, w))

    override fun layout(i: Int, line: ResolvedLine): Any {
        // Emphasis words become the title cards, fitted to the box; the rest is the body.
        val (emph, body) = line.words.partition { it.isEmph }
        val emphPx = Fit.jsRound(sz(46f) * kit.titleScale)
        val emphTxt = emph.map { kit.text(it, Script.upper(it.text)) }   // upper-cased titles
        val emphItems = emph.mapIndexed { k, w -> Fit.Item(emphTxt[k], emphPx * kit.zoom(w), 1.05f) }
        /**
         * hero is the title pixel size after fitting the zoomed title items to boxPx, and every
         * title run is built from it.
         */
        val hero = Fit.fitPx(emphPx, Fit.fitWordScale(emphItems, boxPx))
        /**
         * titleScale is capped at 1: with fontScale 0.8, body items are measured 1.25x larger
         * during fitting, which shrinks the fitted body size to match.
         */
        val titleScale = if (fontScale < 1f) fontScale else 1f

        // Body: fitted as a block so a long line shrinks inside its box.
        val bodyPx = sz(15f)
        val bodyGap = kit.wordGap(sz(6f))
        val bodyTxt = body.map { kit.text(it, it.text) }
        val bodyItems = body.mapIndexed { k, w ->
            Fit.Item(bodyTxt[k], bodyPx * kit.zoom(w) / titleScale, kit.fwf(1f))
        }
        /**
         * In two-line mode words are fitted one by one, since rows can wrap; otherwise the whole
         * row, gaps included, must fit within 95% of boxPx.
         */
        val bodyEm = Fit.fitPx(
            bodyPx,
            if (twoLines) Fit.fitWordScale(bodyItems, boxPx * 0.95f) else Fit.fitRowScale(bodyItems, bodyGap, boxPx * 0.95f),
        )

        // ---- title cards ----
        val maxGlow = maxOf(1f, Fit.jsRound(0.16f * hero))
        val tGap = Fit.jsRound(0.22f * hero)
        val tRuns = emph.mapIndexed { k, w -> runOf(w, emphTxt[k], hero * kit.zoom(w), keep = true) }
        val tLines = wrap(tRuns.map { it.width }, tGap, boxPx)
        val tCap = tRuns.firstOrNull()
        /**
         * Cell height comes from the first title run: its ascent (at least 16) plus the rest of
         * hero (at least 6). With hero 60 and ascent 44 this is 44 + 16 = 60. The height is 0 when
         * there are no emphasis words.
         */
        val tCell = tCap?.let { maxOf(it.above(1f), 16f) + maxOf(hero - it.above(1f), 6f) } ?: 0f
        val tTotal = tLines.size * tCell + (tLines.size - 1) * tGap
        var ty = cy - tTotal / 2f
        val titles = ArrayList<Title>()
        for (ln in tLines) {
            // Each title row is centered on cx, using its run widths plus the gaps between them.
            var tx = cx - (ln.sumOf { tRuns[it].width.toDouble() }.toFloat() + (ln.count() - 1) * tGap) / 2f
            for (k in ln) {
                val run = tRuns[k]
                // The same 16 px floor used in tCell keeps each baseline inside its cell.
                val baseline = ty + maxOf(run.above(1f), 16f)
                val base = emph[k].color ?: 0xFFD53E3E.toInt()
                titles += Title(emph[k], run, tx, baseline, baseline - run.above(1f), tx, run.width,
                    emph[k].color, Ink.alphaTint(shade(base, -55f), 0.55f))
                tx += run.width + tGap
            }
            ty += tCell + tGap
        }

        // ---- body words, centered on the same anchor ----
        val bodyRuns = body.mapIndexed { k, w -> runOf(w, bodyTxt[k], kit.zoom(w) * bodyEm, keep = false) }
        /**
         * Without two-line mode, every body word shares one row, and an empty body gives no rows.
         */
        val bodyLines = if (twoLines) wrap(bodyRuns.map { it.width }, bodyGap, boxPx)
            else if (body.isEmpty()) emptyList() else listOf(body.indices)
        // gap between wrapped body rows
        val leadMul = kit.wrapGap(bodyGap)
        /**
         * Per-row ascent and descent use a 1.1 line height, so a row's height is the tallest
         * ascent plus the deepest remainder of bodyEm * 1.1.
         */
        val bodyAbove = bodyLines.map { ln -> ln.maxOf { bodyRuns[it].above(1.1f) } }
        val bodyBelow = bodyLines.map { ln -> ln.maxOf { bodyEm * 1.1f - bodyRuns[it].above(1.1f) } }
        val bodyTotal = bodyLines.indices.sumOf { (bodyAbove[it] + bodyBelow[it]).toDouble() }.toFloat() +
            (bodyLines.size - 1) * leadMul

        val words = ArrayList<Word>()
        val rows = ArrayList<Row>()
        var row = cy - bodyTotal / 2f
        val bodyRowW = bodyLines.map { ln -> ln.sumOf { bodyRuns[it].width.toDouble() }.toFloat() + bodyGap * (ln.count() - 1) }
        val bodyBoxW = bodyRowW.maxOrNull() ?: 0f
        bodyLines.forEachIndexed { ri, ln ->
            val left = kit.alignLeft(cx - bodyBoxW / 2f, bodyBoxW, bodyRowW[ri])
            var x = left
            for (k in ln) {
                val run = bodyRuns[k]
                words += Word(body[k], run, x, row + bodyAbove[ri], body[k].color ?: textColor)
                x += run.width + bodyGap
            }
            // x - bodyGap drops the gap added after the row's last word, so the background ends at
            // the glyph edge.
            rows += Row(left, x - bodyGap, row, row + bodyAbove[ri] + bodyBelow[ri])
            row += bodyAbove[ri] + bodyBelow[ri] + leadMul
        }
        return Layout(titles, words, cy, maxGlow, rows)
    }

    /** Greedy wrap into ranges. */
    private fun wrap(widths: List<Float>, gap: Float, max: Float): List<IntRange> {
        // Trace with widths 50, 60, 70, gap 10 and max 130: the first row grows to 50, then 120;
        // adding 80 would exceed 130, so [0..1] closes and [2] becomes the last row. A word wider
        // than max still gets a row of its own.
        if (widths.isEmpty()) return emptyList()
        val out = ArrayList<IntRange>()
        var start = 0; var wdth = 0f
        for (k in widths.indices) {
            val add = widths[k] + (if (k > start) gap else 0f)
            if (k > start && wdth + add > max) { out += start until k; start = k; wdth = widths[k] } else wdth += add
        }
        out += start until widths.size
        return out
    }

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val lay = layout as Layout

        // Title cards: vertically stretched glyphs with a gradient (or solid) fill and a glow;
        // then the body row backgrounds and the spoken body words.
        for (ti in lay.titles) {
            canvas.save()
            // The pivot is the card top plus half the pixel size, times s to move into canvas
            // units.
            val pivotY = (ti.boxTop + ti.run.px / 2f) * s
            canvas.scale(1f, stretch, 0f, pivotY)
            // Solid title color, else the red gradient.
            val fill = if (ti.solid != null) null else {
                // The gradient spans the card plus 12% of the pixel size on each side; CLAMP holds
                // the edge colors beyond that span.
                val pad = ti.run.px * 0.12f
                LinearGradient((ti.boxLeft - pad) * s, 0f, (ti.boxLeft + ti.boxW + pad) * s, 0f,
                    grad, gradStops, Shader.TileMode.CLAMP)
            }
            kit.paint(canvas, ti.w, ti.run, ti.x, ti.baseline, t,
                color = ti.solid ?: Color.BLACK, shader = fill,
                shadows = listOf(Shadow(0f, 0f, Ink.dropShadowSigma(lay.glowPx), ti.glow)))
            // Restoring here keeps each card's stretch from reaching the next card and the body.
            canvas.restore()
        }

        // The backgrounds cover every laid-out row before any word is drawn, so spoken words sit
        // on top.
        kit.rowBackground(canvas, lay.rows.map { floatArrayOf(it.left, it.top, it.right, it.bottom) })

        for (wd in lay.words) {
            // Unspoken body words are skipped, while their rows' backgrounds stay visible.
            if (wd.w.startMs > t) continue
            kit.paint(canvas, wd.w, wd.run, wd.x, wd.baseline, t, wd.color)
        }
    }
}
