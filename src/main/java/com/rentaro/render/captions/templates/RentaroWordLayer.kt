package com.rentaro.render.captions.templates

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
 * Rentaro Word — Inter 600; words are dimmed to 0.18 opacity until spoken, then ramp up over 150 ms.
 */
class RentaroWordLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    // Animate while the active word is within its first 150 ms; otherwise one key per active word.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        val a = activeIndex(line, t)
        return when {
            // A word starting at 2000 ms keeps the key moving until 2150 ms, matching the 150 ms
            // opacity ramp in look.
            a >= 0 && t - line.words[a].startMs < 150.0 -> moving(t)
            else -> a + 1L   // 0 before the first word, a+1 after
        }
    }

    override fun prepare(line: ResolvedLine): Any =
        fitPx(sz(18f), phraseFit(line, sz(18f)))

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = 6f, wraps = twoLines, maxFrac = 0.9f)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        val a = activeIndex(line, t)
        // activeIndex is below zero before the first word, so no word counts as spoken until then.
        val spoken = k <= a
        // Words up to the active one take the spoken opacity ramp; later words stay at 0.18.
        val opacity = if (spoken) Motion.spokenOpacity(t.toFloat(), w.startMs.toFloat(), 0.18f, 150f) else 0.18f
        // Opacity is the only animated property; size and colour stay fixed for the line.
        return WordLook(
            Fonts.INTER, 600, (prep as Float) * w.scale, accentOnEmphasis(w, textColor),
            pose = Pose(opacity = opacity),
        )
    }
}
