/*
 * Lays out and paints caption lines in three visual variants chosen by Kind. Layout splits a line
 * into stacked rows: each emphasised word gets its own row between context rows, or the whole line
 * becomes one flat row when nothing is emphasised. The rows are stacked around the centre point
 * (cx, cy), and each spotlight word is also measured alone. At draw time a spotlight word whose
 * time window contains t replaces the whole line; otherwise the row backgrounds are painted, then
 * every word whose start time has passed. Both layout and drawLine call faces(), so accent styling
 * comes from the same rules.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph
import kotlin.math.max
import kotlin.math.min

/**
 * The hero caption template: one layer rendered three ways depending on [Kind].
 */
class HeroLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int, private val kind: Kind) : CaptionLayer(lines, style, w, h) {

    enum class Kind { RENTARO, SHADOW, GLOW }

    /**
     * px is the unscaled base size, lh multiplies px into line height, padX is added on both sides
     * of every word, fade selects the gradient fill and glow the layered shadows.
     */
    private class Face(val weight: Int, val px: Float, val upper: Boolean, val lh: Float, val color: Int,
        val fade: Boolean = false, val padX: Float = 0f, val glow: Boolean = false)

    // accent face for emphasised words, context face for the words around them, flat face when nothing is emphasised
    private fun faces(): Faces {
        /**
         * A non-null accentColor overrides the per-kind default.
         */
        val accent = accentColor ?: when (kind) {
            Kind.RENTARO -> 0xFFC8FF00.toInt()
            Kind.SHADOW -> 0xFFFFFFFF.toInt()
            Kind.GLOW -> 0xFFA0D83E.toInt()
        }
        /**
         * The accent size is multiplied by this factor and rounded, so only the emphasised face
         * follows it.
         */
        val e = kit.emphSizeNative(1f)
        val a = when (kind) {
            Kind.RENTARO -> Face(900, Fit.jsRound(sz(46f) * e), true, 1f, accent)
            Kind.SHADOW -> Face(900, Fit.jsRound(sz(44f) * e), false, 1f, accent, fade = true, padX = 6f)
            Kind.GLOW -> Face(900, Fit.jsRound(sz(46f) * e), true, 1f, accent, glow = true)
        }
        val ctx = when (kind) {
            Kind.RENTARO -> Face(800, sz(13f), false, 1.2f, textColor)
            Kind.SHADOW -> Face(800, sz(15f), false, 1.2f, textColor, fade = true)
            Kind.GLOW -> Face(700, sz(20f), false, 1.2f, textColor, glow = true)
        }
        val flat = when (kind) {
            Kind.RENTARO -> Face(800, sz(20f), false, 1.2f, textColor)
            Kind.SHADOW -> Face(800, sz(20f), false, 1.2f, textColor, fade = true)
            // A GLOW line without emphasis reuses the context face, at weight 700 and with glow.
            Kind.GLOW -> ctx
        }
        return Faces(a, ctx, flat)
    }

    /**
     * Only GLOW scales the base gap of 6 through sz before kit.wordGap sees it.
     */
    private fun rowGap(): Float = kit.wordGap(if (kind == Kind.GLOW) sz(6f) else 6f)

    private fun colGap(): Float = if (kind == Kind.GLOW) sz(2f) else if (kind == Kind.SHADOW) 0f else 2f

    // shadow's stacked rows overlap each other
    private fun overlap(): Float = if (kind == Kind.SHADOW) sz(7f) else 0f

    // glow is fitted without a font weight
    private fun fitWeight(f: Face): Int? = if (kind == Kind.GLOW) null else f.weight

    // A spotlight word still popping in forces a moving key; otherwise the key
    // folds in which spotlight word is showing.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // A spotlight word counts as active from its start to the next word's start, or to its own
        // end if it is last. While any active one is under 130 ms old the key is moving(t).
        // Otherwise, for example, an active word at index 2 gives digest = spoken * 31 + 1002.
        var digest = spokenCount(line, t)
        line.words.forEachIndexed { wi, w ->
            val last = wi + 1 == line.words.size
            if (w.spot && t >= w.startMs && t <= if (last) w.endMs else line.words[wi + 1].startMs) {
                if (t < w.startMs + 130) return moving(t)
                digest = digest * 31 + wi + 1000
            }
        }
        return digest.toLong()
    }

    private fun text(w: TWord, f: Face): String = kit.text(w, if (f.upper) Script.upper(w.text) else w.text)

    // Scale that fits one row of words into the box; emphasised words measure 1.4x larger.
    private fun rowFitOne(f: Float, face: Face, ws: List<TWord>): Float {
        // A fontScale below 1 enlarges the measured size so the fit shrinks more; values above 1
        // are ignored. Rows must fit in 94% of the box.
        val scale = if (fontScale < 1f) fontScale else 1f
        val items = ws.map { w ->
            val emph = isEmph(w)
            val px = if (emph) face.px * 1.4f else face.px
            Fit.Item(text(w, face), px * kit.zoom(w) / scale, kit.fwf(1f), 0f, fitWeight(face))
        }
        return Fit.fitRowScale(items, rowGap(), f * 0.94f)
    }

    private fun rowFit(ws: List<TWord>, f: Face, boxPx: Float): Float {
        val brk = if (twoLines) Rows.twoLineBreak(ws) else -1
        // When a two-line break exists each half is fitted alone, and the smaller scale wins so
        // both halves share one size.
        return if (brk < 0) rowFitOne(boxPx, f, ws) else min(rowFitOne(boxPx, f, ws.subList(0, brk)), rowFitOne(boxPx, f, ws.subList(brk, ws.size)))
    }

    // Places every word of the line, the row backgrounds and the spotlight words.
    override fun layout(i: Int, line: ResolvedLine): Any {
        val ws = line.words
        val faces = faces()
        val emph = faces.accent
        val ctx = faces.context
        val flat = faces.flat
        val gap = rowGap()
        val colGap = colGap()
        val overlap = overlap()

        // lines holds index ranges into ws, one per visual line; z is paint order; align is -1 for
        // left, 1 for right, anything else for kit.alignLeft.
        class RowBox(val ws: List<TWord>, val runs: List<Run>, val face: Face, val lines: List<IntRange>, val widths: List<Float>, val height: Float, val z: Int, val align: Int)

        // In center mode every row is forced to align 0.
        val engine = kit.layoutMode == "center"

        fun rowOf(ws: List<TWord>, face: Face, px: Float, z: Int, align: Int): RowBox {
            val runs = ws.map { w ->
                val fpx = px * kit.zoom(w)
                Run(text(w, face), kit.font(Fonts.INTER, face.weight, false, fpx, w), fpx, s, kit.lsEm(fpx, 0f, w))
            }
            val brk = if (twoLines && ws.size > 1) Rows.twoLineBreak(ws) else -1
            // Only a break above 0 splits, so neither line is empty.
            val lines = if (brk > 0) listOf(0 until brk, brk until ws.size) else listOf(ws.indices)
            // A line's width is its run widths plus 2·padX each, plus one gap between neighbours:
            // runs of 40 and 60 with padX 6 and gap 6 give 52 + 72 + 6 = 130.
            val widths = lines.map { r -> r.sumOf { (runs[it].width + 2 * face.padX).toDouble() }.toFloat() + (r.count() - 1) * gap }
            return RowBox(ws, runs, face, lines, widths, face.lh * px * lines.size + (lines.size - 1) * kit.wrapGap(gap), z, if (engine) 0 else align)
        }

        fun ctxPx(face: Face, ws: List<TWord>): Float {
            val rf = rowFit(ws, face, boxPx)
            // The size shrinks only when the fit scale is below 1, rounded and never under 1 px.
            return if (rf < 1f) max(1f, Fit.jsRound(face.px * rf)) else face.px
        }

        val rows = mutableListOf<RowBox>()
        if (ws.any { isEmph(it) }) {
            val spots = ws.indices.filter { isEmph(ws[it]) }
            var prev = 0
            // Context between two emphasised words goes into the first one's after row: for [a, B,
            // c, D] the rows are a (z 1), B (z 2), c (z 3), D (z 2), because prev jumps to 3 and
            // D's before and after are empty.
            spots.forEachIndexed { k, e ->
                val next = spots.getOrNull(k + 1) ?: ws.size
                val before = ws.subList(prev, e)
                val after = ws.subList(e + 1, next)
                if (before.isNotEmpty()) rows.add(rowOf(before, ctx, ctxPx(ctx, before), 1, -1))
                // the emphasised word gets its own row, fitted on its own
                val word = ws[e]
                val scale = if (fontScale < 1f) fontScale else 1f
                val rowScale = Fit.fitRowScale(
                    listOf(Fit.Item(text(word, emph), emph.px * kit.zoom(word) / scale, kit.fwf(1f), 0f, fitWeight(emph))),
                    0f, boxPx * 0.94f,
                )
                val empPx = when {
                    // GLOW rounds the scaled size with a 1 px floor; the other kinds go through
                    // Fit.fitPx.
                    kind == Kind.GLOW -> if (rowScale < 1f) max(1f, Fit.jsRound(emph.px * rowScale)) else emph.px
                    else -> Fit.fitPx(emph.px, rowScale)
                }
                rows.add(rowOf(listOf(word), emph, empPx, 2, 0))
                if (after.isNotEmpty()) rows.add(rowOf(after, ctx, ctxPx(ctx, after), 3, 1))
                prev = next
            }
        } else {
            val rowScale = rowFit(ws, flat, boxPx)
            val px = if (rowScale >= 1f) flat.px
                else if (kind == Kind.GLOW) max(1f, Fit.jsRound(flat.px * rowScale)) else Fit.fitPx(flat.px, rowScale)
            rows.add(rowOf(ws, flat, px, 0, 0))
        }

        // SHADOW passes 0 minus sz(7), a negative value, so its stacked rows overlap.
        val stackGap = kit.stackGap(colGap - overlap)
        // Every row rectangle gets the width of the widest line of any row.
        val width = rows.maxOf { it.widths.max() }
        val bgPadV = kit.bgPadV
        var height = 0f
        // Each row adds bgPadV above and below, plus stackGap before every row but the first; ry
        // then starts half that height above cy.
        rows.forEachIndexed { ri, row -> height += row.height + 2f * bgPadV + (if (ri > 0) stackGap else 0f) }
        var ry = cy - height / 2f
        val rx = cx - width / 2f
        val rowRects = mutableListOf<RowRect>()
        val placed = mutableListOf<Placed>()
        rows.forEachIndexed { ri, row ->
            if (ri > 0) ry += stackGap
            val top = ry + bgPadV
            rowRects.add(RowRect(rx, top, rx + width, top + row.height))
            // Line height comes from the first run's px, which already includes that word's zoom.
            val lineH = row.face.lh * row.runs[0].px
            val wg = kit.wrapGap(gap)
            row.lines.forEachIndexed { li, rowWs ->
                val blockW = row.widths[li]
                val lx = when (row.align) {
                    -1 -> rx
                    1 -> rx + width - blockW
                    else -> kit.alignLeft(rx, width, blockW)
                }
                val y = top + li * (lineH + wg)
                var wx = lx
                rowWs.forEach { wi ->
                    val pw = row.ws[wi]
                    val color = pw.color ?: row.face.color
                    // Only the accent face lets the glow take the word's own colour; other faces
                    // glow in their face colour.
                    placed.add(Placed(pw, row.runs[wi], wx + row.face.padX, y, y + row.runs[wi].above(row.face.lh), row.face, color, row.z, if (row.face === emph) color else row.face.color))
                    wx += row.runs[wi].width + 2 * row.face.padX + gap
                }
            }
            // The next row starts below this row's content and bottom padding.
            ry = top + (row.height + bgPadV)
        }
        // sortBy keeps equal z values in their order, so SHADOW paints before-rows, then accent
        // rows, then after-rows.
        if (kind == Kind.SHADOW && placed.size > 1) placed.sortBy { it.z } // paint order by z

        // spotlight words are drawn alone and centred while they are spoken
        val spots = ws.withIndex().filter { it.value.spot }.map { (wi, w) ->
            val scale = if (fontScale < 1f) fontScale else 1f
            val rowScale = Fit.fitRowScale(
                listOf(Fit.Item(text(w, emph), emph.px * kit.zoom(w) / scale, kit.fwf(1f), 0f, fitWeight(emph))),
                0f, boxPx * 0.94f,
            )
            val px = Fit.fitPx(emph.px, rowScale) * kit.zoom(w)
            val run = Run(text(w, emph), kit.font(Fonts.INTER, emph.weight, false, px, w), px, s, kit.lsEm(px, 0f, w))
            Spot(w, run, cx - run.width / 2f, run.baselineCentered(cy, 1f), ws.getOrNull(wi + 1)?.startMs ?: w.endMs)
        }
        return Layout(placed, rowRects, spots)
    }

    private class RowRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

    private class Spot(val w: TWord, val run: Run, val x: Float, val baseline: Float, val until: Long)

    private class Placed(val w: TWord, val run: Run, val x: Float, val top: Float, val baseline: Float, val face: Face, val color: Int, val z: Int, val glowColor: Int)

    private class Layout(val words: List<Placed>, val rows: List<RowRect>, val spots: List<Spot>)

    private class Faces(val accent: Face, val context: Face, val flat: Face)

    private fun glowOf(c: Int): List<Shadow> {
        /**
         * The colour is forced opaque before the four blurs, which widen from sz(3) to sz(27)
         * while their alpha drops from 1 to 0.1.
         */
        val fc = c or 0xFF000000.toInt()
        return listOf(
            Shadow(0f, 0f, Ink.textShadowSigma(sz(3f)), Ink.alphaTint(fc, 1f)),
            Shadow(0f, 0f, Ink.textShadowSigma(sz(7f)), Ink.alphaTint(fc, .65f)),
            Shadow(0f, 0f, Ink.textShadowSigma(sz(16f)), Ink.alphaTint(fc, .32f)),
            Shadow(0f, 0f, Ink.textShadowSigma(sz(27f)), Ink.alphaTint(fc, .1f)),
        )
    }

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val l = layout as Layout
        // The first spotlight in list order whose window holds t wins.
        val hot = l.spots.firstOrNull { t >= it.w.startMs && t <= it.until }
        if (hot != null) {
            val hi = faces().accent
            // a spotlight word replaces the whole line and pops in
            val light = if (hi.glow) glowOf(hot.w.color ?: hi.color) else emptyList()
            // The pose springs from the word's start time, so the pop-in restarts for each
            // spotlight word.
            kit.paint(canvas, hot.w, hot.run, hot.x, hot.baseline, t, hot.w.color ?: hi.color, filters = light, pose = Motion.popIn(t.toFloat(), hot.w.startMs.toFloat()))
            return
        }
        l.rows.forEach { kit.rowBackground(canvas, it.left, it.top, it.right, it.bottom) }
        for (pw in l.words) {
            // Words that have not started yet are skipped, so the line builds up as it is spoken.
            if (pw.w.startMs > t) continue
            val face = pw.face
            // Words with their own colour skip the fade. The gradient keeps the face colour down
            // to 45% of the height, then darkens to grey, with 0.32·px added above and below the
            // line box and canvas coordinates scaled by s.
            if (face.fade && pw.w.color == null) {
                val px = pw.run.px
                val grad = LinearGradient(0f, (pw.top - .32f * px) * s, 0f, (pw.top + face.lh * px + .32f * px) * s,
                    intArrayOf(pw.color, pw.color, 0xFF555555.toInt()), floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)
                kit.paint(canvas, pw.w, pw.run, pw.x, pw.baseline, t, color = Color.BLACK, shader = grad)
            } else {
                val light = if (face.glow) glowOf(pw.glowColor) else emptyList()
                kit.paint(canvas, pw.w, pw.run, pw.x, pw.baseline, t, pw.color, filters = light)
            }
        }
    }
}
