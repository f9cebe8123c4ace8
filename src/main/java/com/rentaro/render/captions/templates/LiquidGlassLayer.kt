/*
 * Draws each caption line as one row on a translucent rounded panel, where unspoken words are grey
 * and light and turn the user text colour (white by default) and heavier once spoken. prepare fits
 * a single font size per line, passes it as a Float to look, and look scales it per word and
 * applies accent colouring for emphasis.
 */
package com.rentaro.render.captions.templates

import android.graphics.Color

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/**
 * LIQUID_GLASS — one frosted pill row with accent emphasis; words brighten and gain weight once
 * spoken.
 */
class LiquidGlassLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    /**
     * Uses the same 100 ms figure as the spokenOpacity ramp in look.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long = rampKey(line, t, 100.0)

    override fun prepare(line: ResolvedLine): Any {
        val target = sz(15f)
        return fitPx(target, phraseFit(line, target, 0f, 0.78f, false, false, 1.15f))
    }

    /**
     * Fill is white at alpha 51 and the border white at alpha 71.
     */
    override fun rowBox(line: ResolvedLine, prep: Any, t: Double): RowBox = RowBox(
        6f, 0f, twoLines, null, true, 22f, 8f,
        Color.argb(51, 255, 255, 255), 1f, Color.argb(71, 255, 255, 255), 36f,
    )

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        // Spoken means the word has started; colour and weight switch at that instant while
        // opacity ramps from 0.45.
        val spoken = t >= w.startMs
        val color = if (spoken) userText ?: -1 else -7238788       // white once spoken, grey before
        return WordLook(
            family = Fonts.MONTSERRAT, weight = if (spoken) 400 else 300,
            px = prep as Float * w.scale,
            color = accentOnEmphasis(w, color),
            pose = Pose(opacity = Motion.spokenOpacity(t.toFloat(), w.startMs.toFloat(), 0.45f, 100f)),
        )
    }
}
