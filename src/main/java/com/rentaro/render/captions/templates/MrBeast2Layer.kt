/*
 * Draws each caption line as one static row of heavy, upper-case text in the user text colour or
 * gold, with three stacked drop shadows. styleOf builds the same WordLook for measuring in prepare
 * and for drawing in look, so the fitted size accounts for the exact font, weight, casing and
 * shadows. Because nothing animates, stateKey always returns 0.
 */
package com.rentaro.render.captions.templates

import android.graphics.Color

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.WordLook

/**
 * MrBeast2 — upper-case heavy Futura in gold (or the user text colour) with three crisp
 * drop-shadow layers; static, so the state key never changes.
 */
class MrBeast2Layer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    private val GOLD = -10496

    /**
     * Built once and shared by every word: two soft offset shadows of different depth plus an
     * unblurred shadow offset 2 upward.
     */
    private val drop = listOf(
        Shadow(0f, 8f, Ink.textShadowSigma(2f), Color.argb(217, 0, 0, 0)),
        Shadow(0f, 10f, Ink.textShadowSigma(4f), Color.argb(191, 0, 0, 0)),
        Shadow(0f, -2f, 0f, -16777216),
    )

    private fun styleOf(w: TWord, px: Float) = WordLook(
        family = MoreFonts.FUTURA, weight = 900, px = px,
        color = accentOnEmphasis(w, userText ?: GOLD),
        upper = true, shadows = drop,
    )

    override fun prepare(line: ResolvedLine): Any {
        val target = sz(20f)
        // The same style supplies both lambdas given to phraseRowFit.
        val at = { i: Int -> styleOf(line.words[i], target) }
        val fit = phraseRowFit(line, 6f, at, at)
        // Only ever shrinks: a fit of 1 or more keeps the target size.
        return if (fit < 1f) fitPx(target, fit) else target
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double): RowBox =
        RowBox(6f, 0f, twoLines, 0.9f)

    /**
     * prepare's fitted size times the word's own scale.
     */
    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook =
        styleOf(w, prep as Float * w.scale)

    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long = 0L
}
