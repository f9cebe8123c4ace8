/*
 * Draws a caption line as one row in which the word being spoken turns bolder and accent-coloured;
 * prepare() fits one size against both looks, look() chooses a look per word at time t, and
 * stateKey() changes only with the active index.
 */
package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/**
 * Highlighted word: the line in the text colour at weight 600, the active
 * word in the accent colour at 700. The row is fit against both looks.
 */
class HighlightedWordLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    /**
     * Falls back to a fixed colour when the style has no accent.
     */
    private val lit = style.accentColor ?: -678365

    private fun styleOf(w: TWord, active: Boolean, px: Float) = WordLook(
        Fonts.MONTSERRAT,
        if (active) 700 else 600,
        px,
        w.color ?: if (active) lit else textColor
    )

    override fun stateKey(i: Int, line: ResolvedLine, t: Double) =
        activeIndex(line, t) + 1L

    override fun prepare(line: ResolvedLine): Any {
        val fs = sz(17f)
        val px = phraseRowFit(line, 6f,
            { k -> styleOf(line.words[k], true, fs) },
            { k -> styleOf(line.words[k], false, fs) })
        // A fit result under 1 is a shrink scale for fitPx; otherwise the base size stays.
        return if (px < 1f) fitPx(fs, px) else fs
    }

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        // Both startMs and endMs count as active.
        val active = t >= w.startMs && t <= w.endMs
        return styleOf(w, active, prep as Float * w.scale)
    }
}
