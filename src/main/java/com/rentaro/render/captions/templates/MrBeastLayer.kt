package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.engine.ring

/**
 * MrBeast — all-caps Luckiest Guy with a black ring; emphasized words take the accent colour.
 */
class MrBeastLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    private class Prep(val px: Float, val ring: Float)

    // Sizes are used as given; per-word scale is applied by the caller.
    private fun styleOf(w: TWord, px: Float, ringPx: Float) = WordLook(
        family = MoreFonts.LUCKIEST_GUY,
        weight = 900,
        px = px,
        color = accentOnEmphasis(w, textColor),
        upper = true,
        shadows = ring(ringPx, 0xFF000000.toInt()),
        strokeEm = 0.015f,
        strokeColor = 0xFF000000.toInt(),
        metrics = MoreFonts.LUCKIEST_GUY_METRICS,
    )

    override fun prepare(line: ResolvedLine): Any {
        /**
         * upper matches the look's upper, so the fit is measured on the uppercase text that is drawn.
         */
        val basePx = fitPx(sz(20f), phraseFit(line, sz(20f), upper = true, factor = 1.1f))
        // Ring width is a fifth of the font size, clamped to 1..4 px.
        val ring = minOf(4f, maxOf(1f, Fit.jsRound(0.2f * basePx)))
        val rowFit = phraseRowFit(line, 6f, { styleOf(line.words[it], basePx, ring) },
            { styleOf(line.words[it], basePx, ring) })
        /**
         * The row fit can only shrink the size: a fit of 1 or more keeps basePx.
         */
        return Prep(if (rowFit < 1f) fitPx(basePx, rowFit) else basePx, ring)
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(6f, wraps = twoLines, maxFrac = 0.9f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        val p = prep as Prep
        // Ring and font scale together, so the clamp in prepare applies before scaling: a 4 px
        // ring on a word with scale 1.5 is drawn at 6 px.
        return styleOf(w, p.px * w.scale, p.ring * w.scale)
    }

    /**
     * The key is constant because look never reads t or k.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long = 0L
}
