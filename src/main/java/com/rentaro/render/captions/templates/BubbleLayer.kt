package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/** Bubble — the word being spoken sits in a filled bubble with black text; other words stay plain. */
class BubbleLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    // Key 0 while no word is active, then one key per active word, so rows rebuild only at word boundaries.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = activeIndex(line, t) + 1L

    // Phrase fit leaves room for the bubble's padding.
    override fun prepare(line: ResolvedLine): Any =
        fitPx(sz(17f), phraseFit(line, sz(17f), gapPx = 22f, frac = 0.88f, factor = 1.15f))

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) = RowBox(gap = 6f, wraps = twoLines, maxFrac = null)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        // Both ends are inclusive, so when one word ends exactly as the next starts, both sit in a
        // bubble at that instant.
        val speaking = t >= w.startMs && t <= w.endMs
        // A speaking word gets black text on its own colour, else the accent, else the fixed fill.
        // Padding and stroke scale with the word's scale.
        return WordLook(
            Fonts.MONTSERRAT, 700, (prep as Float) * w.scale, if (speaking) 0xFF000000.toInt() else (w.color ?: textColor),
            bg = if (speaking) (w.color ?: style.accentColor ?: 0xFF48A680.toInt()) else null,
            padX = w.scale * 8f, padY = w.scale * 2f, radius = w.scale * 8f,
        )
    }
}
