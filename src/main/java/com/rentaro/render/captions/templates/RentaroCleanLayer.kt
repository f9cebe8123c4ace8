/*
 * Draws caption rows in Inter 400 with one soft black drop shadow offset by 1,1, and the accent
 * colour on emphasised words. prepare measures the phrase with the same styleOf that look uses, so
 * the fitted size matches the words as drawn. That size is the prep value that look casts back to
 * Float. stateKey returns 0 at every time, so each line has one static state.
 */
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

/** Rentaro Clean — Inter 400 with a soft drop shadow; accent colour on emphasis. */
class RentaroCleanLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    /**
     * Alpha 77 of 255 gives black at about 30% opacity.
     */
    private val shadow = listOf(Shadow(1f, 1f, Ink.textShadowSigma(2f), Color.argb(77, 0, 0, 0)))

    private fun styleOf(w: TWord, px: Float) = WordLook(
        Fonts.INTER, 400, px, accentOnEmphasis(w, textColor),
        shadows = shadow)

    /** Starts from the 18 base and shrinks only when the phrase does not fit its rows. */
    override fun prepare(line: ResolvedLine): Any {
        val base = sz(18f)
        // Active and inactive words are measured with the same look, because a word's style does
        // not change when it is spoken.
        val measure: (Int) -> WordLook = { i -> styleOf(line.words[i], base) }
        val fit = phraseRowFit(line, gapPx = GAP, active = measure, inactive = measure)
        return if (fit < 1f) fitPx(base, fit) else base
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = GAP, wraps = twoLines, maxFrac = 0.9f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) =
        styleOf(w, (prep as Float) * w.scale)

    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = 0L

    private companion object {
        const val GAP = 6f
    }
}
