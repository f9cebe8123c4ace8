package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/**
 * Row template set in Mona Sans at weight 600, with a per-phrase font fit and the accent
 * colour on emphasised words.
 */
internal class ImanGadzhiLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {
    // Start from an 18-unit size and shrink the whole phrase just enough to fit.
    override fun prepare(line: ResolvedLine): Any =
        fitPx(sz(18f), phraseFit(line, sz(18f), forceRow = true, factor = 1.15f))
    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) = RowBox(gap = 6f, wraps = twoLines, maxFrac = 0.9f)
    /**
     * prep is the Float from prepare; each word's scale multiplies that shared phrase size.
     */
    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) =
        WordLook(MoreFonts.MONA_SANS_BOLD, 600, (prep as Float) * w.scale, color = accentOnEmphasis(w, textColor), metrics = MoreFonts.MONA_METRICS)

    /**
     * The key never depends on the line or on t, so every moment reports the same state.
     */
    override fun stateKey(index: Int, line: ResolvedLine, t: Double): Long {
        return 0L
    }
}
