/*
 * Lays out each caption line as Montserrat 700 word rows with one font size per line. prepare
 * measures the phrase at a base of sz(19f) with a 6-unit gap and returns the shrunk size. look
 * receives that size back as prep and multiplies it by each word's scale. The state key is always
 * 0, so a line's look never changes with time.
 */
package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/**
 * PRISM -- Montserrat 700 phrase rows; emphasis takes the user's text colour,
 * or purple (#a34eff) when none is set. The phrase shrinks to fit its rows.
 */
class PrismLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    private val PURPLE = 0xFFA34EFF.toInt()

    private fun styleOf(w: TWord, px: Float) = WordLook(
        Fonts.MONTSERRAT, 700, px,
        accentOnEmphasis(w, userText ?: PURPLE),
        true, 0.04f,
    )

    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = 0L

    override fun prepare(line: ResolvedLine): Any {
        val base = sz(19f)
        val fit = phraseRowFit(
            line, 6f, { k -> styleOf(line.words[k], base) }, { styleOf(line.words[it], base) },
        )
        // A fit of 1 or more keeps base as it is, so the phrase is never enlarged past its base
        // size.
        return if (fit < 1f) fitPx(base, fit) else base
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = 6f, wraps = twoLines, maxFrac = 0.90f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook =
        styleOf(w, prep as Float * w.scale)
}
