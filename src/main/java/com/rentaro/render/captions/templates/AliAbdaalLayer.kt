package com.rentaro.render.captions.templates

import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/** Row template: the line as a single row on a white card. Spoken words ramp to opaque and turn
 *  bold in the user's text color (black by default); unspoken ones stay dark grey. An emphasis
 *  color paints the emphasis word. Poppins throughout. */
class AliAbdaalLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int)
    : RowTemplate(lines, style, w, h) {

    /**
     * Uses COLOR_MS, the same ramp length look passes to spokenOpacity; keep the two in step.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = rampKey(line, t, COLOR_MS)

    override fun prepare(line: ResolvedLine): Any {
        val title = sz(16f)
        // Fit the phrase to the row, then clamp the title size to that fit.
        return fitPx(title, phraseFit(line, title, frac = 0.8f, factor = 1.15f))
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(radius = 6f, wraps = twoLines, maxFrac = null, baseline = true, padX = 18f, padY = 8f,
            bg = Color.WHITE, rowGap = 14f)

    /**
     * prep is the Float returned by prepare.
     */
    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) = WordLook(
        family  = MoreFonts.POPPINS,             // explicit: the template owns its face
        weight  = if (t >= w.startMs) 800 else 600,
        px      = (prep as Float) * w.scale,
        color   = accentOnEmphasis(w, when {
            // A word counts as spoken from its startMs inclusive; weight and color switch at that
            // same instant.
            t >= w.startMs -> userText ?: Color.BLACK
            else -> 0xFF1F2022.toInt()
        }),
        pose = Pose(opacity = Motion.spokenOpacity(t.toFloat(), w.startMs.toFloat(), 0.18f, COLOR_MS.toFloat())),
    )

    /**
     * This one constant drives both the state key and the opacity ramp, so changing it retimes
     * both.
     */
    private companion object { const val COLOR_MS = 100.0 }
}
