/*
 * Lays out caption rows where every word uses Montserrat at weight 600 with 0.28 tracking,
 * coloured through accentOnEmphasis. prepare picks one pixel size per line, shrunk when the phrase
 * row does not fit, and look scales that size by each word's own scale.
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
 * Thora — Montserrat SemiBold with wide tracking; the accent colour is applied
 * only to emphasised words (accentOnEmphasis), not to every word.
 */
class ThoraCinematicLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
) : RowTemplate(lines, style, w, h) {

    private fun styleOf(w: TWord, px: Float) = WordLook(
        Fonts.MONTSERRAT, 600, px, accentOnEmphasis(w, textColor), true, 0.28f,
    )

    override fun prepare(line: ResolvedLine): Any {
        val base = sz(16.0f)
        val keepX = 10.0f
        // Both style callbacks measure at the unshrunk base size, so fit compares the row against
        // that size.
        val fit =
            phraseRowFit(line, keepX, { k -> styleOf(line.words[k], base) },
                { k -> styleOf(line.words[k], base) })
        // Since both branches yield a Float, look can cast prep to Float.
        return if (fit < 1f) fitPx(base, fit) else base
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double): RowBox =
        RowBox(10.0f, wraps = twoLines, maxFrac = 0.90f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook =
        styleOf(w, (prep as Float) * w.scale)

    /**
     * The key is the same for every word, line and time.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long = 0L
}
