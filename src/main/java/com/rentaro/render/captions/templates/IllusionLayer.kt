/*
 * Lays out and draws caption lines for one template, choosing one of three arrangements per line.
 * A line with an emphasized word gets a large centered word between two stacks of context words.
 * Any other line is either wrapped into rows shown together or rebuilt for each count of spoken
 * words. Coin tosses are seeded from the first word's id, so a line always gets the same
 * arrangement. The layout object is returned as Any and later cast back in drawLine, which paints
 * each word with an entrance pose; stateKey decides when the line's state changes.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.isEmph
import com.rentaro.render.captions.style.StyleMath
import kotlin.math.max
import kotlin.math.min

/**
 * The Illusion template: a line with an emphasized word shows it large between two
 * stacks of context words; a line without one is either wrapped into rows shown at
 * once or pushed in word by word.
 */
class IllusionLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    CaptionLayer(lines, style, w, h) {

    /**
     * These are getters, so each read evaluates again against kit instead of caching a value.
     */
    private val ctxFs get() = sz(15f)
    private val gap get() = kit.wordGap(sz(5f))
    private val base get() = kit.slotColor("baseColor") ?: textColor
    private val factor get() = kit.fwf(Fit.fontWidthFactor("'Open Sans', sans-serif"))

    private fun font(w: TWord, weight: Int, px: Float): Font =
        kit.font(kit.slotFamily("font", Fonts.OPEN_SANS), weight, kit.slotItalic("font", false), px, w)

    /**
     * The word's zoom is applied here, so callers pass a size before zoom.
     */
    private fun makeRun(w: com.rentaro.core.model.TWord, weight: Int, px: Float): Run {
        val fpx = px * kit.zoom(w)
        return Run(kit.text(w, w.text), font(w, weight, fpx), fpx, s, kit.lsEm(fpx, 0f, w))
    }

    // ── Rhythm ──
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // Entrance window per word, for example 380 / 2 = 190 ms at animSpeed 2.
        val dur = 380.0 / kitOf(i).animSpeed
        var spoken = 0
        for (w in line.words) {
            // While t is inside any word's entrance window the key follows moving(t); otherwise it
            // is the count of started words, so it changes only when another word begins.
            if (t >= w.startMs && t < w.startMs + dur) return moving(t)
            if (t >= w.startMs) spoken++
        }
        return spoken.toLong()
    }

    // ── Layout ──
    private class Placed(val w: com.rentaro.core.model.TWord, val run: Run, val x: Float, val baseline: Float, val color: Int,
                         val role: Int)   // 0=context word, 1=emphasized word
    /**
     * mixed means rows shown at once and push means pushRows is used instead of words; strobe and
     * gaussian can never both be true, since layout sets them as glitch && flicker and glitch &&
     * !flicker.
     */
    private class Layout(val mixed: Boolean, val push: Boolean, val words: List<Placed>,
                         val strobe: Boolean, val gaussian: Boolean, val pushRows: List<List<Placed>>? = null,
                         // the background rects
                         val rows: List<Rect4> = emptyList())
    private class Rect4(val l: Float, val t: Float, val r: Float, val b: Float)

    override fun layout(i: Int, line: ResolvedLine): Any {
        val ws = line.words
        /**
         * ws[0] throws on a line with no words.
         */
        val seedKey = ws[0].id

        /**
         * Only the first emphasized word is enlarged, and any later ones are stacked as context
         * words.
         */
        val m = ws.indexOfFirst { isEmph(it) }
        if (m < 0) return layoutWithoutEmphasis(ws, seedKey, boxPx)

        var before = ws.subList(0, m)
        val em = ws[m]
        var after = ws.subList(m + 1, ws.size)
        val target = kit.slot("glitchTarget") ?: "auto"
        /**
         * "auto" or any unrecognized value turns glitch on, while "pick" turns it on only when the
         * word's style entry asks for it.
         */
        val glitch = when (target) {
            "off" -> false
            "pick" -> style.words[em.id]?.glitch == true
            else -> true
        }
        val glitchStyle = kit.slot("glitchStyle")
        /**
         * "flicker" forces flicker and "blur" rules it out; any other value leaves it to a seeded
         * coin toss.
         */
        val flicker = glitchStyle == "flicker" ||
            (glitchStyle != "blur" && Motion.random("$seedKey:em") < 0.5)
        val emColor = em.color ?: kit.slotColor("emphColor") ?: StyleMath.userAccent(accentColor) ?: base
        val emBase = ctxFs * kit.emphSizeNative(2.8f)
        /**
         * The size is scaled down if the emphasized word would be wider than 94% of the box.
         */
        val emPx = Fit.fitPx(emBase, Fit.fitWordScale(
            listOf(Fit.Item(kit.text(em, em.text), Fit.jsRound(emBase) * kit.zoom(em), factor)), boxPx * 0.94f))
        val stackGap = kit.stackGap(Fit.jsRound(ctxFs * 0.12f))
        val wordGap = kit.wordGap(sz(2f))
        val wrapGap = kit.wrapGap(sz(2f))
        /**
         * Without the swap, words after the emphasis go on top; with it, the earlier words go on
         * top.
         */
        if (!(Motion.random("$seedKey:swap") < 0.5)) {
            val tmp = before
            before = after
            after = tmp
        }
        val topJust = Motion.random("$seedKey:tj") < 0.5
        val bottomJust = Motion.random("$seedKey:bj") < 0.5

        // A stack of context words above or below the emphasized word
        class Zone(val ws: List<TWord>, val runs: List<Run>, val lines: List<IntRange>,
                   val widths: List<Float>, val px: Float)

        fun zoneFit(list: List<TWord>): Float =
            Fit.fitRowScale(list.map { Fit.Item(kit.text(it, it.text), ctxFs * kit.zoom(it), factor) },
                wordGap, boxPx * 0.94f)

        /**
         * An empty stack keeps ctxFs; with a two-line break the smaller of the two row scales is
         * used, so both rows fit.
         */
        fun zonePx(list: List<TWord>): Float {
            if (list.isEmpty()) return ctxFs
            val br = if (twoLines) Rows.twoLineBreak(list) else -1
            return Fit.fitPx(ctxFs,
                if (br >= 0) min(zoneFit(list.subList(0, br)), zoneFit(list.subList(br, list.size)))
                else zoneFit(list))
        }

        fun zone(list: List<TWord>, px: Float): Zone {
            val runs = list.map { makeRun(it, 700, px) }
            // A break at 0 would leave an empty first row, so only br > 0 splits the stack.
            val br = if (twoLines && list.size > 1) Rows.twoLineBreak(list) else -1
            val lines = if (br > 0) listOf(0 until br, br until list.size)
                        else if (list.isEmpty()) emptyList()
                        else listOf(list.indices)
            // Row width is the runs plus the gaps between them, for example 40 + 50 + 60 + 2 * 4 =
            // 158.
            val widths = lines.map { rg -> rg.sumOf { runs[it].width.toDouble() }.toFloat() + (rg.count() - 1) * wordGap }
            return Zone(list, runs, lines, widths, px)
        }

        fun zoneH(z: Zone): Float {
            if (z.lines.isEmpty()) return 0f
            // Rows are 0.8 px tall, for example two rows at px 20 with wrapGap 3 give 16 + 16 + 3
            // = 35.
            return z.lines.size * 0.8f * z.px + (z.lines.size - 1) * wrapGap
        }

        val topPx = zonePx(after)
        val bottomPx = zonePx(before)
        /**
         * Dividing by zoom cancels the zoom that makeRun multiplies back in, so the run ends at
         * emPx.
         */
        val emRun = makeRun(em, 900, emPx / kit.zoom(em))
        val top = zone(after, topPx)
        val bottom = zone(before, bottomPx)
        /**
         * Floors of 17 and 7 keep room above and below the emphasized word even for a small run.
         */
        val emAbove = max(emRun.above(1f), 17f)
        val emBelow = max(emPx - emRun.above(1f), 7f)
        /**
         * Adding 0f keeps the list non-empty, so max() does not throw when both stacks are empty.
         */
        val width = max(emRun.width, (top.widths + bottom.widths + 0f).max())
        val total = zoneH(top) + (if (top.ws.isEmpty()) 0f else stackGap) + emAbove + emBelow +
            (if (bottom.ws.isNotEmpty()) stackGap else 0f) + zoneH(bottom)
        var y = cy - total / 2f
        val left = cx - width / 2f
        val placed = ArrayList<Placed>()
        val rects = ArrayList<Rect4>()

        /**
         * Without an align override, a stack is flush left or flush right within the widest width;
         * rows step by 0.8 px plus wrapGap, and y moves past the stack only after all rows are
         * placed.
         */
        fun place(z: Zone, leftJust: Boolean) {
            for ((k, rg) in z.lines.withIndex()) {
                var x = if (kit.ov.align != null) kit.alignLeft(left, width, z.widths[k])
                        else if (leftJust) left
                        else left + width - z.widths[k]
                val rowTop = y + k * (z.px * 0.8f + wrapGap)
                rects.add(Rect4(x, rowTop, z.widths[k] + x, z.px * 0.8f + rowTop))
                for (j in rg) {
                    placed.add(Placed(z.ws[j], z.runs[j], x, rowTop + z.runs[j].above(0.8f), z.ws[j].color ?: base, 0))
                    x += z.runs[j].width + wordGap
                }
            }
            y += zoneH(z)
        }

        place(top, topJust)
        if (top.ws.isNotEmpty()) y += stackGap
        val emPlaced = Placed(em, emRun, cx - emRun.width / 2f, y + emAbove, emColor, 1)
        rects.add(Rect4(cx - emRun.width / 2f, y, cx + emRun.width / 2f, y + emAbove + emBelow))
        y += emAbove + emBelow
        if (bottom.ws.isNotEmpty()) y += stackGap
        place(bottom, bottomJust)
        /**
         * Inserted at index 0, the emphasized word is painted before the context words.
         */
        placed.add(0, emPlaced)
        return Layout(false, false, placed, glitch && flicker, glitch && !flicker, rows = rects)
    }

    private fun layoutWithoutEmphasis(ps: List<com.rentaro.core.model.TWord>, seedKey: String, boxPx: Float): Layout {
        // The coin toss picks wrapped rows shown at once or push mode.
        val llSink = Motion.random("$seedKey:ls") < 0.5
        val wordGap = gap
        val baseCond = ps.map { Fit.Item(kit.text(it, it.text), ctxFs * kit.zoom(it), factor, 0f, 700) }
        val rowBreak = if (twoLines) Rows.twoLineBreak(ps) else -1
        // Wrap mode sizes with fitWordScale, as wrapping can break rows anywhere; the other
        // branches must fit whole rows, taking the smaller scale when split in two.
        val brute = if (llSink) Fit.fitWordScale(baseCond, 0.94f * boxPx)
                    else if (rowBreak >= 0) {
                        val limit = 0.94f * boxPx
                        min(Fit.fitRowScale(baseCond.subList(0, rowBreak), wordGap, limit),
                            Fit.fitRowScale(baseCond.subList(rowBreak, baseCond.size), wordGap, limit))
                    }
                    else Fit.fitRowScale(baseCond, wordGap, 0.94f * boxPx)
        val px = Fit.fitPx(ctxFs, brute)
        val runs = ps.map { makeRun(it, 700, px) }

        if (llSink) {
            // Wrap greedily into rows, all words shown at once
            val rows = ArrayList<IntRange>()
            var rowW = 0f
            var start = 0
            for (k in 0 until ps.size) {
                val add = runs[k].width + (if (k > start) wordGap else 0f)
                // Greedy wrap that also forces a break at rowBreak, for example with box 100,
                // widths 40, 40, 40 and gap 5: 40, then 85, then 130 > 100 starts a new row at the
                // third word.
                if (k > start && (k == rowBreak || rowW + add > boxPx)) {
                    rows.add(start until k)
                    rowW = runs[k].width
                    start = k
                } else {
                    rowW += add
                }
            }
            // The open row is always closed here, so every word lands in a row.
            rows.add(start until ps.size)
            val rects = ArrayList<Rect4>()
            return Layout(true, false, placeRows(ps, runs, rows, px, rects), false, false, rows = rects)
        }

        // Push mode: one placement per count of spoken words
        val pushRows = (1..ps.size).map { n ->
            placeRows(ps, runs,
                if (rowBreak in 1 until n) listOf(0 until rowBreak, rowBreak until n) else listOf(0 until n),
                px, null)
        }
        return Layout(false, true, emptyList(), false, false, pushRows)
    }

    /**
     * Rows are 1.5 px tall and the block is centered on cy, with each row placed by alignLeft
     * inside the widest row; rects is null in push mode.
     */
    private fun placeRows(ps: List<com.rentaro.core.model.TWord>, runs: List<Run>, rows: List<IntRange>, px: Float,
                          rects: MutableList<Rect4>?): List<Placed> {
        val gapR = gap
        val wrap = kit.wrapGap(gapR)
        val rowH = px * 1.5f
        val mH = rows.size * rowH + (rows.size - 1) * wrap
        var zoneY = cy - mH / 2f
        val out = ArrayList<Placed>()
        val widths = rows.map { rg -> rg.sumOf { runs[it].width.toDouble() }.toFloat() +
            (rg.count() - 1) * gapR }
        val maxW = widths.maxOrNull() ?: 0f
        for ((ri, rg) in rows.withIndex()) {
            var x = kit.alignLeft(cx - maxW / 2f, maxW, widths[ri])
            rects?.add(Rect4(x, zoneY, widths[ri] + x, zoneY + rowH))
            for (wi in rg) {
                out += Placed(ps[wi], runs[wi], x, zoneY + runs[wi].above(1.5f), ps[wi].color ?: base, 0)
                x += runs[wi].width + gapR
            }
            zoneY += rowH + wrap
        }
        return out
    }

    // ── Draw ──
    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val lay = layout as Layout

        val ps = if (lay.push) {
            // Nothing is drawn before the first word is spoken.
            val n = spokenCount(line, t); if (n == 0) return
            lay.pushRows!![n - 1]
        } else lay.words

        // Row backgrounds: stored rects, or one per baseline in push mode
        if (!lay.push) for (tr in lay.rows)
            kit.rowBackground(canvas, tr.l, tr.t, tr.r, tr.b)
        else for (mark in ps.groupBy { it.baseline }.values)
            kit.rowBackground(canvas, mark.first().x, mark.first().baseline - mark.first().run.ascent,
                mark.last().x + mark.last().run.width, mark.first().baseline + mark.first().run.descent)

        for ((wi, pl) in ps.withIndex()) {
            val start = pl.w.startMs.toFloat()
            // Elapsed time is scaled by animSpeed and added back to start, for example start 1000,
            // t 1100 and speed 2 give 1200.
            val el = (start + (t - start) * kit.animSpeed).toFloat()
            val inPose = kit.inAnimPose(pl.w.startMs.toDouble(), t, sz(16f))
            // A pose from kit's in-animation takes the place of this template's entrance.
            if (inPose != null) {
                kit.paint(canvas, pl.w, pl.run, pl.x, pl.baseline, t, pl.color, pose = inPose)
                continue
            }
            val pose = if (pl.role == 1) {
                var p = Motion.entrancePose(el, start, 380f, dy = sz(26f), blur = if (lay.gaussian) 7f else 0f)
                if (lay.strobe) {
                    // Before the word starts, the first copied field is set to 0.
                    p = p.copy(if (el >= start) strobe(el - start) else 0f)
                }
                p
            } else if (!lay.mixed && !lay.push) {
                Motion.entrancePose(el, start, 380f, dy = sz(10f), blur = 3f)
            } else {
                // The first word slides in sideways, the others rise
                val first = !(lay.mixed && wi != 0)
                val shift = sz(16f)
                Motion.entrancePose(el, start, 380f,
                    dx = if (first) shift else 0f,
                    dy = if (first) 0f else shift, blur = 4f)
            }
            kit.paint(canvas, pl.w, pl.run, pl.x, pl.baseline, t, pl.color, pose = pose)
        }
    }

    // Opacity of the emphasized word while it flickers during its first 200 ms
    private fun strobe(elapsed: Float): Float {
        if (elapsed < 0f) return 0f
        if (elapsed >= 200f) return 1f
        // Over 200 ms the word is hidden for 0–50, shown for 50–100, hidden for 100–150 and shown
        // for 150–200.
        val f = elapsed / 200f
        return if (f < 0.25f || (f >= 0.5f && f < 0.75f)) 0f else 1f
    }
}
