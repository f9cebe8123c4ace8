package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.RectF

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script

/**
 * Anchorage — every shown word sits on its own tab, laid in centred rows.
 * The word being spoken is drawn in dark ink on an accent-coloured tab;
 * the others keep their own colour with a dark outline.
 */
class AnchorageLook(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : DataLook(lines, style, w, h) {

    override val times = ShowTimes(lines)

    private class Laid(val runs: List<Run>, val x: FloatArray, val base: FloatArray,
                       val boxes: List<RectF>)

    private val px = fontScale * 21f
    // the accent fills the lit tab; its ink is always dark
    private val tab = style.accentColor ?: 0xFFFFE500.toInt()
    private val tabInk = 0xFF111111.toInt()
    // dark outline for the unlit words
    private val outline = 1f
    // drop shadow under every word
    private val shade = listOf(Smudge(0f, 3f, 4f, 0x66000000))
    // padding around the ink inside a tab
    private val padY = 2f
    private val padX = 3.5f
    private val radius = 3f
    private val gap = px * 0.10f
    private val lineH = 1.3f
    /**
     * Centred rows wrap at 90% of the box width, leaving 5% free on each side.
     */
    private val rowLimit = boxW * 0.90f

    override fun arrange(i: Int, line: ResolvedLine): Any {
        // measure each shown word + padding, then fill rows up to 90% of the box
        val words = shownWords(line)
        val items = words.map { wd ->
            val t = Script.upper(wd.text)
            val ps = px * wd.scale
            val f = if (Script.nonLatin(t)) IndicFaces.font(t, 700)
                    else FontBook.font(Fonts.MONTSERRAT, 800, false, ps)
            Run(t, f, ps, s)
        }
        val tabW = items.map { it.width + padX * 2 }
        val rows = ArrayList<IntRange>()
        var rowStart = 0; var used = 0f
        // A row's first word is always taken, even if it is wider than rowLimit, so no row is
        // empty. The gap counts only between words. With a limit of 300, tabs of 120 and a gap of
        // 2, the row runs 120, then 242, then breaks at 364.
        items.indices.forEach { k ->
            val cand = tabW[k] + (if (k > rowStart) gap else 0f)
            if (k > rowStart && used + cand > rowLimit) {
                rows.add(rowStart until k); rowStart = k; used = tabW[k]
            } else used += cand
        }
        // This closes the last row; a line with no shown words yields one empty range.
        rows.add(rowStart until items.size)
        // x, baseline and tab box per word
        val x = FloatArray(items.size); val base = FloatArray(items.size)
        val boxes = MutableList(items.size) { RectF() }
        // reference run that places each row's baseline
        val ink = Run("H", FontBook.font(Fonts.MONTSERRAT, 800, false, px), px, s)
        val lineStep = lineH * px
        // This centres the block of rows on cy. At fontScale 1, two rows step 27.3 apart, so the
        // top sits 27.3 above cy.
        val top0 = cy - rows.size * lineStep / 2f
        rows.forEachIndexed { r, range ->
            val totalW = range.sumOf { tabW[it].toDouble() }.toFloat() + gap * (range.count() - 1)
            var cx = cx - totalW / 2f
            // Baselines come from an unscaled "H" run, so words of any scale in one row share a
            // baseline.
            val baseline = ink.baselineIn(top0 + r * lineStep, lineH)
            for (k in range) {
                x[k] = cx + padX; base[k] = baseline
                val pad = padY
                boxes[k].set(cx, baseline - items[k].ascent - pad, cx + tabW[k],
                             baseline + items[k].descent + pad)
                cx += tabW[k] + gap
            }
        }
        return Laid(items, x, base, boxes)
    }

    /** Only the index of the lit word changes over time. */
    override fun moment(i: Int, line: ResolvedLine, t: Double): Long {
        val words = shownWords(line)
        return litIndex(words, t).toLong()
    }

    override fun paint(canvas: Canvas, i: Int, line: ResolvedLine, laid: Any, t: Double) {
        laid as Laid
        val words = shownWords(line)
        // Indices match laid.runs only while shownWords returns the same words, in the same order,
        // as in arrange.
        val lit = litIndex(words, t)
        laid.runs.indices.forEach { j ->
            val d = if (j == lit) Daub(fill = tabInk, box = tab, boxRadius = radius, smudges = shade,
                                       smudgeOutlined = false)
                    else Daub(fill = words[j].color ?: textColor, outline = outline,
                              outlineColor = tabInk, smudges = shade)
            Press.word(canvas, laid.runs[j], laid.runs[j].text, laid.x[j], laid.base[j], laid.boxes[j], d, s)
        }
    }
}
