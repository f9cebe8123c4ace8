package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.WordLook

/**
 * PIXELATED -- one word at a time in VP Pixel: the word being spoken, or else
 * the line's last started word, popping in as it starts.
 */
class PixelatedLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    private val all = lines.flatMap { it.words }
    private val sized = HashMap<String, Float>()

    private fun shownWord(line: ResolvedLine, t: Double): TWord? {
        val cur = all.firstOrNull { t >= it.startMs && t <= it.endMs }
        if (cur != null) return cur
        return line.words.lastOrNull { it.startMs <= t }
    }

    /** A word's first 120 ms animate; after that all of its frames share one key. */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        val cur = shownWord(line, t) ?: return 0L
        return if (t - cur.startMs < 120.0) moving(t)
        else (all.indexOf(cur) + 1).toLong()
    }

    /** The word's own size, shrunk to fit the row; cached by word id. */
    private fun pxOf(w: TWord): Float = sized.getOrPut(w.id) {
        val base = sz(16f)
        val fit = rowFit(
            listOf(Fit.Item(Script.upper(w.text), base)),
            0f, forceRow = true,
        )
        if (fit < 1f) roundPx(base, fit) else base
    }

    override fun prepare(line: ResolvedLine): Any = Unit

    override fun shown(line: ResolvedLine, t: Double): List<TWord> =
        listOfNotNull(shownWord(line, t))

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) =
        RowBox(gap = 0f, wraps = false, maxFrac = null)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        val head = line.words.first().id == w.id
        return WordLook(
            MoreFonts.VP_PIXEL, 700,
            pxOf(w) * w.scale,
            accentOnEmphasis(w, textColor),
            true,
            0.1f,
            pose = Motion.popIn(t.toFloat(), w.startMs.toFloat(), fade = head),
        )
    }
}
