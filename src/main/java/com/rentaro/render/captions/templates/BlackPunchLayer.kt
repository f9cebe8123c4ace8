package com.rentaro.render.captions.templates

import android.graphics.Color

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.engine.ring

import kotlin.math.max

/**
 * Heavy uppercase Anton with an accent-colored ring and a soft drop shadow.
 * The fill is the word's color, else the user's text color
 * ([CaptionLayer.userText]), else black.
 */
class BlackPunchLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
) : RowTemplate(lines, style, w, h) {

    /**
     * Without an accent color, the ring and stroke are white.
     */
    private val ringCol = style.accentColor ?: Color.WHITE

    /** Heavy face, word-colored fill, the accent ring and one soft drop
     *  shadow; shared by the fit and the draw. */
    private fun styleOf(w: TWord, px: Float, o: Float, halo: Float) = WordLook(
        family = Fonts.ANTON,
        weight = 700,
        px = px,
        color = w.color ?: userText ?: Color.BLACK,
        upper = true,
        shadows = ring(o, ringCol) + Shadow(0f, 0f, Ink.textShadowSigma(halo), Color.argb(115, 0, 0, 0)),
        strokeEm = 0.045f,
        strokeColor = ringCol,
    )

    private class Prep(val px: Float, val ring: Float, val halo: Float)

    override fun prepare(line: ResolvedLine): Any {
        val fp0 = sz(22f)
        val f = fitPx(fp0, phraseFit(line, fp0, upper = true, frac = 0.92f))
        // Ring width and shadow blur scale with the fitted size, at least 1px.
        val o = max(1f, Fit.jsRound(0.13636364f * f))
        val halo = max(1f, Fit.jsRound(0.09090909f * f))
        var px = f
        // Shrink further if the styled words do not fit the rows.
        val k = phraseRowFit(
            line, 6f,
            { li -> styleOf(line.words[li], f, o, halo) },
            { li -> styleOf(line.words[li], f, o, halo) },
        )
        // The size only ever shrinks here. A k of 1 or more keeps f.
        if (k < 1f) px = fitPx(f, k)
        return Prep(px, o, halo)
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(6f, wraps = twoLines, maxFrac = 0.9f)

    override fun look(line: ResolvedLine, prep: Any, i: Int, w: TWord, t: Double): WordLook {
        prep as Prep
        // Size, ring width and halo all follow the word's own scale, so a word with scale 1.5 gets
        // a 1.5x ring.
        return styleOf(w, prep.px * w.scale, prep.ring * w.scale, prep.halo * w.scale)
    }

    /**
     * The look never depends on t, so every frame of a line shares one state.
     */
    override fun stateKey(lineIdx: Int, line: ResolvedLine, t: Double) = 0L
}
