/*
 * Lays out each caption line as greedily wrapped, centred rows of words plus an optional mark word
 * set large above them, then animates every word from its own start time and fades the whole line
 * at the end of its window. arrange runs per line and returns a Laid holding positions in logical
 * units; the paint and key methods read it back through laid(i). moment yields a per-frame value
 * while any entrance or the exit is running, and otherwise a count of started words, so frames
 * between entrances give equal values. When the person mask is live, drawBehind paints the mark
 * (and, with allBehind, the rows) and drawFront skips exactly those, so each word is painted once
 * per frame.
 */
package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.RectF
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script

private const val AFTER_DROP_EM = 1.75f
private const val CARD_AGAIN_AT = 0.72f
private const val CARD_AGAIN_MS = 24_400L
private const val KIND_BIG = 1
private const val KIND_POP = 2
private const val KIND_ROW = 0
private const val PAIR_PITCH_OF_MARK = 1.21f

/**
 * A reveal look: the line's words set in rows ([RevealSpec.row]) that fade and rise in as each is
 * spoken, with the emphasised word (the mark) large above them in [RevealSpec.mark], sliding in.
 * With a live person mask the mark draws behind the person ([RevealSpec.markBehind]; with
 * [RevealSpec.allBehind] the rows too). The line fades out over [RevealSpec.exitMs].
 */
class RevealLook(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
    private val spec: RevealSpec,
    private val mask: PersonMask?,
) : DataLook(lines, style, w, h), TwoPlaneRenderer {

    override val times = ShowTimes(lines, tailMs = spec.exitMs.toDouble())

    /**
     * A placed word: its shaped run, left x, baseline and box, all in logical units that Press
     * multiplies by s.
     */
    private class Word(val w: TWord, val run: Run, val x: Float, val baseline: Float, val box: RectF)
    private class Laid(val rows: List<Word>, val mark: Word?)

    private fun cased(t: String, c: Casing) = when (c) {
        Casing.UPPER -> Script.upper(t)
        Casing.LOWER -> t.lowercase()
        Casing.AS_SAID -> t
    }

    /**
     * Non-Latin text takes an IndicFaces font with weight capped at 900, no letter spacing, that
     * font's metrics and no horizontal scale; other text uses the face's family, weight, italic,
     * spacing, metrics and scaleX.
     */
    private fun runOf(face: Face, t: String, px: Float): Run {
        val nl = Script.nonLatin(t)
        val font = if (nl) IndicFaces.font(t, face.weight.coerceAtMost(900)) else FontBook.font(face.family, face.weight, face.italic, px)
        return Run(t, font, px, s, if (nl) 0f else face.lsEm, if (nl) IndicFaces.metricsFor(t) else face.metrics,
            if (nl) 1f else face.scaleX)
    }

    /**
     * The box spans the run's width and reaches from ascent above the baseline to descent below
     * it.
     */
    private fun boxOf(run: Run, x: Float, baseline: Float) =
        RectF(x, baseline - run.ascent, x + run.width, baseline + run.descent)

    override fun arrange(i: Int, line: ResolvedLine): Any {
        val ws = shownWords(line)
        // The mark is the first emphasis or spot word; it is -1 when there is none or the spec has
        // no mark face, and then every word goes to the rows.
        val markAt = if (spec.mark == null) -1 else ws.indexOfFirst { it.emphasis || it.spot }
        val rowPx = spec.row.px * fontScale
        val gap = spec.gapEm * rowPx
        val wrapW = boxW * spec.wrapAt
        val rowIdx = ws.indices.filter { it != markAt }
        val runs = rowIdx.associateWith { k -> runOf(spec.row, cased(ws[k].text, spec.rowCase), rowPx * ws[k].scale) }
        // Words wrap greedily onto rows no wider than wrapW.
        val rows = ArrayList<MutableList<Int>>()
        var widthNow = 0f
        for (k in rowIdx) {
            val wd = runs.getValue(k).width
            // A row breaks only after it holds a word, so a word wider than wrapW still gets a row
            // of its own. With wrapW 500, gap 10 and widths 200, 250, 60, the row reaches 460, and
            // 460 + 10 + 60 = 530 pushes the third word down.
            if (rows.isEmpty() || (rows.last().isNotEmpty() && widthNow + gap + wd > wrapW)) { rows.add(mutableListOf()); widthNow = 0f }
            widthNow += (if (rows.last().isEmpty()) 0f else gap) + wd
            rows.last().add(k)
        }
        val lineH = rowPx * spec.rowLineEm
        // The row block is centred on cy, with each baseline 0.8 of a line height into its row:
        // two rows of lineH 50 give top cy - 50 and baselines cy - 10 and cy + 40.
        val top = cy - rows.size * lineH / 2f
        val placed = ArrayList<Word>()
        rows.forEachIndexed { r, idx ->
            val rowW = idx.sumOf { runs.getValue(it).width.toDouble() }.toFloat() + (idx.size - 1) * gap
            var x = cx - rowW / 2f
            val base = top + r * lineH + lineH * 0.8f
            for (k in idx) {
                val run = runs.getValue(k)
                placed += Word(ws[k], run, x, base, boxOf(run, x, base))
                x += run.width + gap
            }
        }
        val mark = if (markAt >= 0) {
            val face = spec.mark!!
            // A mark with no row words beside it is scaled by markAloneScale.
            var px = face.px * fontScale * (if (rows.isEmpty()) spec.markAloneScale else 1f)
            val text = cased(ws[markAt].text, spec.markCase)
            var run = runOf(face, text, px)
            // The mark shrinks to its width cap: markWidth of the box, else the box.
            val cap = boxW * (spec.markWidth ?: 1f)
            // The size is scaled by cap over width and the run is shaped again, so a 1200-wide
            // mark with a 900 cap drops to 0.75 of its px.
            if (run.width > cap && run.width > 0f) { px *= cap / run.width; run = runOf(face, text, px) }
            val x = cx - run.width / 2f
            // The mark's baseline sits 0.15 of its px above the top of the row block.
            val base = top - px * 0.15f
            Word(ws[markAt], run, x, base, boxOf(run, x, base))
        } else null
        return Laid(placed, mark)
    }

    /** Progress 0..1 of an entrance [durMs] long that starts at [startMs]. */
    private fun ramp(t: Double, startMs: Double, durMs: Float): Float =
        if (durMs <= 0f) (if (t >= startMs) 1f else 0f) else ((t - startMs) / durMs).toFloat().coerceIn(0f, 1f)

    /** The line's exit fade at [t]: 1 until [RevealSpec.exitMs] before its window ends. */
    private fun exitOf(i: Int, t: Double): Float {
        val end = times.until[i]
        // With exitMs 300 and the window ending at 5000, t = 4850 gives 0.5.
        return if (spec.exitMs <= 0f) 1f else ((end - t) / spec.exitMs).toFloat().coerceIn(0f, 1f)
    }

    override fun moment(i: Int, line: ResolvedLine, t: Double): Long {
        val l = laid(i) as Laid
        // Inside the exit, or while any word's fade or rise is running, the value follows the
        // clock.
        if (t >= times.until[i] - spec.exitMs) return moving(t)
        if (l.rows.any { t >= it.w.startMs && t < it.w.startMs + maxOf(spec.fadeMs, spec.riseMs) }) return moving(t)
        val m = l.mark
        if (m != null && t >= m.w.startMs && t < m.w.startMs + maxOf(spec.markFadeMs, spec.markSlideMs)) return moving(t)
        // Between entrances the value counts started row words and adds 1000 once the mark has
        // started, so it changes only when another word appears.
        return l.rows.count { it.w.startMs <= t } + (if (m != null && m.w.startMs <= t) 1000L else 0L)
    }

    private fun live(timeUs: Long) = mask != null && mask.liveAt(timeUs)

    private fun paintRows(canvas: Canvas, i: Int, l: Laid, t: Double) {
        val exit = exitOf(i, t)
        for (wd in l.rows) {
            if (t < wd.w.startMs) continue
            val p = ramp(t, wd.w.startMs.toDouble(), spec.fadeMs)
            val r = ramp(t, wd.w.startMs.toDouble(), spec.riseMs)
            // Outline width is strokeEm times the word's px; the word starts spec.rise away
            // vertically and settles at zero as its rise ramp reaches 1.
            Press.word(canvas, wd.run, wd.run.text, wd.x, wd.baseline, wd.box,
                Daub(wd.w.color ?: spec.rowColor, outline = spec.strokeEm * wd.run.px, smudges = spec.rowSmudges,
                    opacity = p * exit, dy = spec.rise * (1f - r)), s)
        }
    }

    private fun paintMark(canvas: Canvas, i: Int, l: Laid, t: Double) {
        val m = l.mark ?: return
        if (t < m.w.startMs) return
        val p = ramp(t, m.w.startMs.toDouble(), spec.markFadeMs)
        val slide = ramp(t, m.w.startMs.toDouble(), spec.markSlideMs)
        Press.word(canvas, m.run, m.run.text, m.x, m.baseline, m.box,
            Daub(m.w.color ?: spec.markColor, smudges = spec.markSmudges, opacity = p * exitOf(i, t),
                dx = spec.markSlide * (1f - slide)), s)
    }

    override fun paint(canvas: Canvas, i: Int, line: ResolvedLine, laid: Any, t: Double) {
        val l = laid as Laid
        // The mark is painted first so the rows draw over it.
        paintMark(canvas, i, l, t)
        paintRows(canvas, i, l, t)
    }

    override fun behindKey(timeUs: Long): Long {
        val t = timeUs / 1000.0
        val i = times.at(t)
        // The behind plane exists only while a line shows, the mask is live and the spec sends
        // something behind it.
        if (i < 0 || !live(timeUs) || !(spec.markBehind || spec.allBehind)) return -1
        return planeKey(i, moment(i, lines[i], t), true)
    }

    override fun frontKey(timeUs: Long): Long {
        val t = timeUs / 1000.0
        val i = times.at(t)
        if (i < 0) return -1
        // Passing the mask's liveness lets the front key differ when the same moment switches
        // between one plane and two.
        return planeKey(i, moment(i, lines[i], t), live(timeUs))
    }

    override fun drawBehind(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val i = times.at(t)
        if (i < 0 || !live(timeUs)) return
        val l = laid(i) as Laid
        if (spec.markBehind || spec.allBehind) paintMark(canvas, i, l, t)
        if (spec.allBehind) paintRows(canvas, i, l, t)
    }

    override fun drawFront(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val i = times.at(t)
        if (i < 0) return
        val l = laid(i) as Laid
        val behind = live(timeUs)
        // These tests mirror drawBehind, so the mark and rows appear here exactly when they were
        // not painted behind.
        if (!(behind && (spec.markBehind || spec.allBehind))) paintMark(canvas, i, l, t)
        if (!(behind && spec.allBehind)) paintRows(canvas, i, l, t)
    }
}
