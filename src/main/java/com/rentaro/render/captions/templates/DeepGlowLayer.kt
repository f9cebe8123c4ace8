package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.WordLook

/**
 * DeepGlow — The Bold Font in the user's text colour (magenta by default); words that have been
 * reached bloom through three concentric glows (0 0 3/6/9), the rest keep a faint halo.
 */
class DeepGlowLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    /**
     * The glyph fill and every glow take this colour, except that emphasised words get the accent
     * fill.
     */
    private val glowCol = userText ?: 0xFFFF00FF.toInt()

    /**
     * Three zero-offset glows of growing blur are stacked into one bloom, built once per layer.
     */
    private val lit: List<Shadow> = listOf(
        Shadow(0f, 0f, Ink.textShadowSigma(3f), glowCol),
        Shadow(0f, 0f, Ink.textShadowSigma(6f), glowCol),
        Shadow(0f, 0f, Ink.textShadowSigma(9f), glowCol),
    )
    // Faint halo for words not yet reached.
    private val dim: List<Shadow> = listOf(Shadow(0f, 0f, Ink.textShadowSigma(2f), Ink.alphaTint(glowCol, 0.20f)))

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = 5f, wraps = twoLines, maxFrac = null)

    // Words already reached get the full bloom; opacity follows the spoken ramp.
    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        // heard switches at startMs with no ramp, so the bloom appears at once while opacity
        // climbs from 0.28 over 120 ms.
        val heard = t >= w.startMs
        return WordLook(
            MoreFonts.THE_BOLD_FONT_IMPACT, 900, (prep as Float) * w.scale,
            accentOnEmphasis(w, glowCol), upper = true,
            pose = Pose(opacity = Motion.spokenOpacity(t.toFloat(), w.startMs.toFloat(), 0.28f, 120f)),
            shadows = if (heard) lit else dim,  // the bloom only on HEARD words
        )
    }

    override fun prepare(line: ResolvedLine): Any =
        fitPx(sz(20f), phraseFit(line, sz(20f), 5f, 0.95f, true, factor = 1.1f))

    /**
     * 120.0 matches the 120 ms opacity ramp in look, so change both together.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = rampKey(line, t, 120.0)
}
