/*
 * Draws each caption line as typewritten words that appear at their start times and uncover left
 * to right over SCRAWL_MS, with a wavy underline under emphasised words. layout places the visible
 * words in one or two centred rows and records their bounds. drawLine then paints them through
 * paintWords, either straight onto the canvas or, while boiling and with no word probe listening,
 * into a padded offscreen bitmap that Boil.apply redraws for each boil frame. stateKey decides
 * when a line's image changes. Layout coordinates are unscaled and are multiplied by s at draw
 * time.
 */
package com.rentaro.render.captions.templates

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.parseHex
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.Boil
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph
import com.rentaro.render.captions.looksdata.LookFaces
import com.rentaro.render.captions.style.CaptionKit

/**
 * Archives: typewritten captions in a warm ink that redraw themselves each frame (the boil), each
 * word scrawled in left to right as it is spoken, and a hand-drawn underline under the emphasised
 * word. Slots: font, inkColor, emphColor, showUnderline, showScrawl, boilAmount.
 */
class ArchivesLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    CaptionLayer(lines, style, w, h) {

    private class Placed(val w: TWord, val run: Run, val x: Float, val baseline: Float)
    private class Layout(val words: List<Placed>, val left: Float, val top: Float, val right: Float, val bottom: Float)

    private val shadow = listOf(Shadow(0f, 1.5f, Ink.textShadowSigma(4f), Color.argb(120, 0, 0, 0)))
    /**
     * A round-capped stroke for the underline; its colour and width are set for each underline
     * drawn.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val blit = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Any slot value other than off, low or high, including none, gives the default strength 1.
     */
    private fun boilAmount(k: CaptionKit): Float = when (k.slot("boilAmount")) {
        "off" -> 0f
        "low" -> 0.5f
        "high" -> 1.8f
        else -> 1f
    }

    /**
     * While boiling, the boil frame is multiplied by 64 and the spoken count is added: t 200 ms is
     * frame 2, so 3 spoken words give 131. Otherwise the key is moving(t) while any word is inside
     * its scrawl window, else the spoken count alone.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // A boiling line redraws at the boil's own frame rate; a still one only as words arrive.
        if (boilAmount(kitOf(i)) > 0f) return (t / BOIL_MS).toLong() * 64 + spokenCount(line, t)
        if (line.words.any { t >= it.startMs && t < it.startMs + SCRAWL_MS }) return moving(t)
        return spokenCount(line, t).toLong()
    }

    override fun layout(i: Int, line: ResolvedLine): Any {
        val words = line.words.filter { !it.hidden }
        val family = kit.slotFamily("font", LookFaces.SPECIAL_ELITE)
        val size = sz(20f)
        val gap = kit.wordGap(7f)
        // A second row is made only when twoLines is set and the break index is positive; a break
        // at 0 or below keeps every word in one row.
        val rows = if (!twoLines) listOf(words.indices.toList())
        else Rows.twoLineBreak(words).let { k ->
            if (k <= 0) listOf(words.indices.toList()) else listOf((0 until k).toList(), (k until words.size).toList())
        }
        // The fit items use the same zoom and 1.2 emphasis factor as the runs below, so the fitted
        // scale matches what is drawn.
        val items = words.map { Fit.Item(it.text, size * kit.zoom(it) * (if (it.emphasis) 1.2f else 1f), kit.fwf(1f), 0f, 400) }
        // The smallest row scale wins, so every row fits within 90% of boxPx; with no rows the
        // scale stays 1.
        val scale = rows.minOfOrNull { r -> Fit.fitRowScale(r.map { items[it] }, gap, boxPx * 0.9f) } ?: 1f
        val px = Fit.fitPx(size, scale)
        val runs = words.map { w ->
            val f = px * kit.zoom(w) * (if (w.emphasis) 1.2f else 1f)
            Run(w.text, kit.font(family, 400, false, f, w), f, s, kit.lsEm(f, 0f, w))
        }
        val lineH = px * 1.3f
        val blockH = rows.size * lineH
        val placed = ArrayList<Placed>()
        // The bounds start at opposite extremes and close in on the widest row.
        var left = Float.MAX_VALUE; var right = -Float.MAX_VALUE
        rows.forEachIndexed { r, idx ->
            val rowW = idx.sumOf { runs[it].width.toDouble() }.toFloat() + (idx.size - 1) * gap
            // Rows stack down from the top of the block, which is centred on cy, each 1.3 times px
            // tall.
            val y0 = cy - blockH / 2f + r * lineH
            var x = kit.alignLeft(cx - rowW / 2f, rowW, rowW)
            left = minOf(left, x); right = maxOf(right, x + rowW)
            for (k in idx) {
                placed += Placed(words[k], runs[k], x, runs[k].baselineIn(y0, 1.3f))
                x += runs[k].width + gap
            }
        }
        // With no placed words the horizontal bounds collapse to cx instead of keeping the
        // extremes.
        if (placed.isEmpty()) { left = cx; right = cx }
        return Layout(placed, left, cy - blockH / 2f, right, cy + blockH / 2f)
    }

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val l = layout as Layout
        val ink = parseHex(kit.slot("inkColor")) ?: userText ?: INK
        val emph = parseHex(kit.slot("emphColor")) ?: accentColor ?: ink
        val amount = boilAmount(kit)
        // The boil needs the line's pixels, so it draws through an offscreen bitmap; a probe or a
        // still setting draws straight onto the canvas.
        if (amount <= 0f || WordProbe.listening()) { paintWords(canvas, l, t, ink, emph); return }
        val pad = 24f
        // The bitmap covers the line bounds plus 24 units on each side, in pixels;
        // coerceAtLeast(1) stops createBitmap from getting a zero size.
        val x0 = (l.left - pad) * s; val y0 = (l.top - pad) * s
        val bw = ((l.right - l.left + 2 * pad) * s).toInt().coerceAtLeast(1)
        val bh = ((l.bottom - l.top + 2 * pad) * s).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The translate lets paintWords use its usual canvas coordinates inside the bitmap, and
        // drawBitmap at x0, y0 puts the result back in place.
        c.translate(-x0, -y0)
        paintWords(c, l, t, ink, emph)
        val boiled = Boil.apply(bmp, (t / BOIL_MS).toInt(), x0, y0, s, amount)
        canvas.drawBitmap(boiled, x0, y0, blit)
        // Both bitmaps are released after every draw, so each frame allocates new ones.
        bmp.recycle(); boiled.recycle()
    }

    private fun paintWords(canvas: Canvas, l: Layout, t: Double, ink: Int, emph: Int) {
        val scrawl = kit.slot("showScrawl") != "false"
        val underline = kit.slot("showUnderline") != "false"
        for (p in l.words) {
            // A word stays invisible until its start time.
            if (t < p.w.startMs) continue
            val color = p.w.color ?: if (p.w.isEmph) emph else ink
            // Scrawl in: the word is uncovered left to right over its first SCRAWL_MS.
            val reveal = if (scrawl) Motion.clamp01(((t - p.w.startMs) / SCRAWL_MS).toFloat()) else 1f
            canvas.save()
            // The clip runs from 1.5 px above the baseline to px below it; 110 ms into a word,
            // reveal is 0.5, so half its width shows.
            if (reveal < 1f) canvas.clipRect(p.x * s, (p.baseline - p.run.px * 1.5f) * s,
                (p.x + p.run.width * reveal) * s, (p.baseline + p.run.px) * s)
            kit.paint(canvas, p.w, p.run, p.x, p.baseline, t, color, shadows = shadow)
            canvas.restore()
            if (underline && p.w.isEmph) {
                // A slightly wavy hand-drawn stroke, drawn out with the word.
                val y = p.baseline + p.run.px * 0.18f
                // The underline grows over 360 ms, so it finishes after the 220 ms scrawl.
                val len = p.run.width * Motion.clamp01(((t - p.w.startMs) / UNDERLINE_MS).toFloat())
                if (len > 0f) {
                    val path = Path()
                    path.moveTo(p.x * s, y * s)
                    path.cubicTo((p.x + len * 0.33f) * s, (y + p.run.px * 0.06f) * s,
                        (p.x + len * 0.66f) * s, (y - p.run.px * 0.05f) * s, (p.x + len) * s, (y + p.run.px * 0.02f) * s)
                    pen.color = emph
                    // The stroke is at least 1 unit wide before scaling by s.
                    pen.strokeWidth = maxOf(1f, p.run.px * 0.07f) * s
                    canvas.drawPath(path, pen)
                }
            }
        }
    }

    private companion object {
        /** The boil redraws at about 12 frames a second. */
        const val BOIL_MS = 83.0
        const val SCRAWL_MS = 220.0
        const val UNDERLINE_MS = 360.0
        val INK = 0xFFE1CDC2.toInt()
    }
}
