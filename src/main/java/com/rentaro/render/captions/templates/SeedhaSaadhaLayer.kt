/*
 * Draws each line as one Rubik Black 900 phrase, outlined in black by a ring of shadows plus a
 * stroke. prepare sizes the phrase once per line from a base of sz(22f), measured in upper case
 * with a 1.1 factor. look turns that size into each word's font size and outline width, both
 * multiplied by the word's scale. Each word's opacity comes from Motion.spokenOpacity, measured
 * from the word's start over 100 ms, and rampKey uses the same 100 ms window for frame keys.
 */
package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.engine.ring

/**
 * SEEDHA-SAADHA -- a Rubik Black phrase with a black outline; each word's
 * opacity ramps as it is spoken.
 */
class SeedhaSaadhaLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long =
        rampKey(line, t, 100.0)

    override fun prepare(line: ResolvedLine): Any {
        val base = sz(22f)
        val fit = phraseFit(line, base, upper = true, factor = 1.1f)
        // fitPx is applied to every fit value here, with no separate check for a fit below 1.
        return fitPx(base, fit)
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = 6f, wraps = twoLines, maxFrac = 0.90f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        val size = prep as Float
        // Outline width: 2/11 of the font size, rounded and kept within 1..4.
        val stroke = Fit.jsRound(0.18181819f * size).coerceIn(1f, 4f) * w.scale
        return WordLook(
            MoreFonts.RUBIK_BLACK, 900,
            size * w.scale,
            accentOnEmphasis(w, textColor),
            true,
            shadows = ring(stroke, 0xFF000000.toInt()), strokeEm = 0.085f, strokeColor = 0xFF000000.toInt(),
            pose = Pose(opacity = Motion.spokenOpacity(t.toFloat(), w.startMs.toFloat(), 0.18f, 100f)),
        )
    }
}
