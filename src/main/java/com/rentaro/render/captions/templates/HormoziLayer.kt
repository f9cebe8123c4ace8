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
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.shade

/**
 * Uppercase Anton phrases filled with a vertical gradient ramp per row, under a single
 * tinted drop shadow. A word's own colour or the user text colour replaces the default
 * ramp with a three-stop ramp around that colour.
 */
internal class HormoziLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    CaptionLayer(lines, style, w, h) {

    private class Word(val w: TWord, val run: Run, val x: Float, val baseline: Float,
                       val colors: IntArray, val stops: FloatArray?, val solid: Int?)
    private class Row(val left: Float, val right: Float, val top: Float, val bottom: Float)
    private class Layout(
        val words: List<Word>,
        val rows: List<Row>,
        val gradTop: FloatArray,
        val gradBottom: FloatArray,
        val shadow: List<Shadow>,
    )

    /** The default 5-band gradient, used when neither the word nor the user sets a colour. */
    private val signature = intArrayOf(
        0xFF77A748.toInt(), 0xFF8ABE4C.toInt(), 0xFF97DE25.toInt(),
        0xFF9FF747.toInt(), 0xFFA5FD4B.toInt()
    )
    private val signatureStops = floatArrayOf(0f, .25f, .38f, .60f, 1f)

    /** Three-stop ramp around one seed colour. */
    private fun ramp(c: Int): IntArray =
        intArrayOf(shade(c, -15f), c, shade(c, 20f))

    /** Offset that moves [v], quantized to 1/64 px, onto the nearest whole pixel. */
    private fun snap(v: Float): Float {
        /**
         * Quantizing first keeps the offset stable: v = 10.3 gives t = 659/64 = 10.296875 and an
         * offset of -0.296875.
         */
        val t = Math.round(v * 64f) / 64f
        return Math.round(t) - t
    }

    /**
     * Text is uppercased before measuring, so the fit and the drawn runs use the same glyphs.
     */
    override fun layout(index: Int, line: ResolvedLine): Any {
        var fontPx = sz(20f)
        val words = line.words
        val shouts = words.map { kit.text(it, Script.upper(it.text)) }
        val spacePx = kit.wordGap(6f)
        // When fontScale is below 1, fit items are measured at fontPx divided by it, so the row is
        // fitted as if unscaled.
        val emph = if (fontScale < 1f) fontScale else 1f
        // Fit each row into 90% of the box at Anton's width factor.
        val tHormozi = kit.fwf(Fit.fontWidthFactor("Anton, sans-serif"))
        val items = shouts.mapIndexed { i, g -> Fit.Item(g, fontPx * kit.zoom(words[i]) / emph, tHormozi, 0f, 700) }
        val tight = twoLines
        val breakAt = if (tight) Rows.twoLineBreak(words) else -1
        // A break index of 0 or -1 means one row, so an empty first row never occurs.
        val split = breakAt > 0
        val rows: List<IntRange> = if (split) listOf(0 until breakAt, breakAt until words.size)
            else listOf(words.indices)
        // Both rows share one font size, so the smaller of the two scales wins.
        val fit: Float = if (split) {
            minOf(Fit.fitRowScale(items.subList(0, breakAt), spacePx, boxPx * 0.90f),
                Fit.fitRowScale(items.subList(breakAt, items.size), spacePx, boxPx * 0.90f))
        } else Fit.fitRowScale(items, spacePx, boxPx * 0.90f)
        // The fit only ever shrinks the font; a scale of 1 or more keeps the starting size.
        if (fit < 1f) fontPx = Fit.fitPx(fontPx, fit)
        val runs = words.mapIndexed { i, tw ->
            val px = fontPx * kit.zoom(tw)
            Run(shouts[i], kit.font(Fonts.ANTON, 700, px = px, w = tw), px, s, kit.lsEm(px, 0f, tw))
        }
        val gapPx = kit.wrapGap(0f)
        val rowH = fontPx * 1.5f
        // Example: two rows at fontPx 40 give rowH 60, so blockH is 120 plus one gap.
        val blockH = rows.size * rowH + (rows.size - 1) * gapPx
        val rowWs = rows.map { r -> r.sumOf { runs[it].width.toDouble() }.toFloat() + (r.count() - 1) * spacePx }
        val maxW = rowWs.max()
        val startX = cx - maxW / 2f
        // The fill gradient is baked in absolute text coordinates: each word samples the band
        // of its own row. Precompute, per word, the y range of that band.
        val words2 = mutableListOf<Word>()
        val rowsOut = mutableListOf<Row>()
        val gradTop = FloatArray(words.size)
        val gradBottom = FloatArray(words.size)
        // Drop shadow tone: a darkened user colour, or a fixed dark olive.
        val userColor = userText
        val shadowColor = if (userColor != null) shade(userColor, -60f) else Color.rgb(71, 79, 46)
        rows.forEachIndexed { r, range ->
            val rowOffY = cy - blockH / 2f + r * (rowH + gapPx)
            val lineTop = rowOffY - fontPx * 0.32f
            // The same offset shifts both baseline and gradient band, keeping the fill aligned
            // with the glyphs.
            val rowSnap = snap(lineTop)
            val rowLeft = kit.alignLeft(startX, maxW, rowWs[r])
            var xc = rowLeft
            for (i in range) {
                val tw = words[i]
                // A word's own colour, else the user colour, becomes a three-stop ramp; an
                // uncoloured emphasis word is painted solid in the accent colour.
                val tint = tw.color
                val seed = userText
                val colors = when {
                    tint != null -> ramp(tint)
                    seed != null -> ramp(seed)
                    else -> signature
                }
                // A word's own colour wins over emphasis, so a tinted emphasis word keeps its
                // ramp.
                val solid = if (tint != null) null else if (tw.emphasis) accentColor else null
                // Stop count must match colour count for LinearGradient: five with the signature,
                // three with a ramp.
                words2.add(Word(tw, runs[i], xc + snap(xc - 0.12f * fontPx), runs[i].baselineIn(rowOffY, 1.5f) + rowSnap, colors, if (tint == null && seed == null) signatureStops else floatArrayOf(0f, .5f, 1f), solid))
                gradTop[i] = lineTop + rowSnap
                // The band reaches 0.32 font sizes past the row on both sides.
                gradBottom[i] = rowOffY + rowH + fontPx * 0.32f + rowSnap
                xc += runs[i].width + spacePx
            }
            // xc carries one trailing gap after the last word; removing it gives the row's right
            // edge.
            rowsOut.add(Row(rowLeft, xc - spacePx, rowOffY, rowOffY + rowH))
        }
        return Layout(words2, rowsOut, gradTop, gradBottom, listOf(
            Shadow(10f, 10f, Ink.dropShadowSigma(6f), Ink.alphaTint(shadowColor, 0.9f))))
    }

    override fun drawLine(canvas: Canvas, index: Int, line: ResolvedLine, layout: Any, t: Double) {
        val lay = layout as Layout
        kit.rowBackground(canvas, lay.rows.map { floatArrayOf(it.left, it.top, it.right, it.bottom) })
        for ((i, p) in lay.words.withIndex()) {
            // A word with a solid colour is painted flat; the others get a gradient over their
            // band, created once and cached on the Run's paint.
            val shader = if (p.solid != null) null else {
                // Built on first draw and reused on later frames; band values are layout units,
                // scaled by s for the canvas.
                var sh = p.run.paint.shader
                if (sh == null) {
                    sh = LinearGradient(0f, lay.gradTop[i] * s, 0f, lay.gradBottom[i] * s,
                        p.colors, p.stops, Shader.TileMode.CLAMP)
                    p.run.paint.shader = sh
                }
                sh
            }
            kit.paint(canvas, p.w, p.run, p.x, p.baseline, t, p.solid ?: Color.BLACK, shader,
                shadows = lay.shadow)
        }
    }

    override fun stateKey(index: Int, line: ResolvedLine, t: Double): Long {
        return 0L
    }
}
