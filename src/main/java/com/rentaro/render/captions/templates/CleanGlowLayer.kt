package com.rentaro.render.captions.templates

import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.WordLook

/**
 * Clean Glow: Inter weight 500 with a wide, soft white glow; accent colour on emphasis.
 */
class CleanGlowLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    // Starts from the 18 base and shrinks only when the phrase does not fit its rows.
    override fun prepare(line: ResolvedLine): Any {
        val base = sz(18f)
        val measure: (Int) -> WordLook = { i -> styleOf(line.words[i], base) }
        // Measuring goes through styleOf, so the fit uses the same weight and glow that look
        // draws.
        val fit = phraseRowFit(line, gapPx = GAP, active = measure, inactive = measure)
        // A fit of 1 or more keeps the base, so words never grow past the 18 base.
        return if (fit < 1f) fitPx(base, fit) else base
    }

    /**
     * Zero offset spreads the halo evenly around each glyph. The list is built once and shared by
     * every word.
     */
    private val glow = listOf(Shadow(0f, 0f, Ink.textShadowSigma(14f), Color.argb(230, 255, 255, 255)))

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = GAP, wraps = twoLines, maxFrac = 0.9f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) =
        styleOf(w, (prep as Float) * w.scale)

    // Static words: a single state per caption.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = 0L

    private fun styleOf(w: TWord, px: Float) =
        WordLook(Fonts.INTER, 500, px, accentOnEmphasis(w, textColor), shadows = glow)

    private companion object {
        // The fit measurement and rowBox share this gap, so the measured rows match the laid-out
        // ones.
        const val GAP = 6f
    }
}
