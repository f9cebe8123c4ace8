/*
 * Draws each line as Komika Axis 900 phrase rows, switching to Noto Sans Devanagari 700 for words
 * that Script.nonLatin flags. Every word gets a black outline built from a shadow ring and a
 * stroke. prepare fixes one font size and one outline width per line in a Prep, and look scales
 * both by the word's scale. When twoLines is set, drawLine asks nextOf which line follows, lays
 * out both lines with Flex and shifts them so the pair is centred on cy. stateKey follows nextOf,
 * so a frame's key changes only when that next line changes.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Flex
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Metrics
import com.rentaro.render.captions.engine.MoreFonts
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.PosedWord
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.engine.ring
import kotlin.math.max
import kotlin.math.min

/**
 * TABAHI -- Komika Axis phrase rows (Noto Sans Devanagari for non-Latin words)
 * with a black outline. With two lines on, the next line is drawn below the
 * current one, smaller and dimmed, and the pair is centred together.
 */
class TabahiLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    // Komika Axis line metrics.
    private val komika = Metrics(1.38f, 0.255f)

    private fun weightOf(w: TWord) = if (Script.nonLatin(w.text)) 700 else 900
    private fun familyOf(w: TWord) =
        if (Script.nonLatin(w.text)) Fonts.NOTO_DEVANAGARI else MoreFonts.KOMIKA_AXIS

    private fun styleOf(w: TWord, px: Float, o: Float, opacity: Float = 1f) = WordLook(
        familyOf(w), weightOf(w), px,
        accentOnEmphasis(w, textColor),
        true,
        shadows = ring(o, 0xFF000000.toInt()), strokeEm = 0.066f, strokeColor = 0xFF000000.toInt(),
        metrics = komika, pose = Pose(opacity = opacity),
    )

    /** Index of the line after the one being spoken (or just ended, within 200 ms), else -1. */
    private fun nextOf(t: Double): Int {
        // cand keeps the first non-last line that ended at most 200 ms before t. A line that
        // contains t wins over cand, even when it is found later, and the last line never has a
        // next one. Example: with lines at 0..1000 and 1100..2000 ms, t = 1050 gives 1, and t =
        // 1300 gives -1.
        var cand = -1
        for (k in lines.indices) {
            val line = lines[k]
            if (t in line.startMs.toDouble()..line.endMs.toDouble()) return if (k < lines.size - 1) k + 1 else -1
            if (t > line.endMs && t <= line.endMs + 200L && cand == -1 && k < lines.size - 1) cand = k
        }
        return if (cand >= 0) cand + 1 else -1
    }

    /** Frames share a key as long as the same next line is shown. */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long =
        if (twoLines) (nextOf(t) + 1).toLong() else 0L

    override fun prepare(line: ResolvedLine): Any {
        val base = sz(20f)
        val fit = phraseFit(line, base, 5f, upper = true, factor = 1.15f)
        val px = fitPx(base, fit)
        // The outline width is one fifth of the size, rounded and kept within 1..4: 20 px gives 4,
        // and 12 px gives 2.4, which rounds to 2.
        return Prep(px, min(4f, max(1f, Fit.jsRound(px * 0.20f))))
    }

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        prep as Prep
        return styleOf(w, prep.px * w.scale, prep.o * w.scale)
    }

    private fun frameOf(ws: List<TWord>, looks: List<WordLook>, box: RowBox, y: Float) =
        Flex.layout(
            ws.mapIndexed { i, w ->
                val lk = looks[i]
                Run(shownText(w, lk), FontBook.font(lk.family, lk.weight, lk.italic, lk.px),
                    lk.px, s, 0f, lk.metrics)
            }, looks, box, cx, y, boxPx,
        )

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val prep = layout as Prep
        val box = RowBox(gap = 5f, wraps = twoLines, maxFrac = null)
        val looks = line.words.mapIndexed { k, w -> look(line, prep, k, w, t) }
        val frame = frameOf(line.words, looks, box, cy)
        val n = if (twoLines) nextOf(t) else -1
        val k0 = kitOf(i)
        if (n < 0) {  // no next line: draw this one alone
            line.words.indices.forEach {
                PosedWord.draw(canvas, k0, line.words[it], frame.runs[it], frame.x[it],
                    frame.baseline[it], frame.boxes[it], looks[it], s, t)
            }
            return
        }
        val nextWords = lines[n].words
        // The next line ignores its own fit. It uses sz(17f) times each word's scale, the current
        // line's outline width and 0.75 opacity, and its row always wraps.
        val nextLooks = nextWords.map { styleOf(it, sz(17f) * it.scale, prep.o * it.scale, 0.75f) }
        val nextFrame = frameOf(nextWords, nextLooks, RowBox(gap = 5f, wraps = true, maxFrac = null), cy)
        // Centre both rows as one pair on cy, 4 units apart.
        val hCur = frame.outer.height()
        val hNext = nextFrame.outer.height()
        // Example: cy = 100, hCur = 40 and hNext = 30 give top = 63. The current row then spans
        // 63..103, and the next row spans 107..137, so the pair is centred on 100.
        val top = cy - (hCur + 4f + hNext) / 2f

        canvas.save()                       // this line, on top
        // Subtracting frame.outer.top moves the row's top edge to top. The offset is multiplied by
        // s, the same s that is passed to PosedWord.draw.
        canvas.translate(0f, s * (top - frame.outer.top))
        line.words.indices.forEach {
            PosedWord.draw(canvas, k0, line.words[it], frame.runs[it], frame.x[it],
                frame.baseline[it], frame.boxes[it], looks[it], s, t)
        }
        canvas.restore()

        canvas.save()                       // the next line, below
        canvas.translate(0f, s * (top + hCur + 4f - nextFrame.outer.top))
        val nk = kitOf(n)
        nextWords.indices.forEach {
            PosedWord.draw(canvas, nk, nextWords[it], nextFrame.runs[it], nextFrame.x[it],
                nextFrame.baseline[it], nextFrame.boxes[it], nextLooks[it], s, t, false)
        }
        canvas.restore()
    }

    /**
     * Per-line result of prepare: the fitted font size px and the outline width o, both taken
     * before any word's scale is applied.
     */
    private class Prep(val px: Float, val o: Float)
}
