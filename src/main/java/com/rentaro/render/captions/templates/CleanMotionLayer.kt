/*
 * Draws caption rows of Inter 500 words, each posed by Motion.entrancePose from its own start time
 * over ENTRANCE_MS with a dy of 14. prepare fits one font size per line, and look casts that prep
 * value back to Float and multiplies it by each word's scale. stateKey keeps frames changing while
 * entrances run.
 */
package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/** Clean Motion — Inter 500, every word plays its own entrance as it starts. */
class CleanMotionLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    /**
     * The phrase fit shrinks the sz(18f) base so that the line fits its rows.
     */
    override fun prepare(line: ResolvedLine): Any =
        fitPx(sz(18f), phraseFit(line, sz(18f)))

    // Frames ramp while word entrances (180 ms) are still running.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double) = rampKey(line, t, 180.0)

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = 6f, wraps = twoLines, maxFrac = 0.9f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) = WordLook(
        Fonts.INTER, 500, (prep as Float) * w.scale, accentOnEmphasis(w, textColor),
        pose = Motion.entrancePose(t.toFloat(), w.startMs.toFloat(), ENTRANCE_MS, dy = 14f),
    )

    private companion object {
        // Keep this equal to the 180.0 passed to rampKey, so frames keep changing for as long as
        // an entrance lasts.
        const val ENTRANCE_MS = 180f
    }
}
