/*
 * Lays out and paints a caption line as a large title made from one chosen impact word, optionally
 * joined with the ranked word after it, plus a row of the line's words. arrange builds a Laid once
 * per line, and the paint and draw methods read it at each frame time. The title is painted only
 * by drawBehind, and only while a person mask is live; drawFront then paints the row without the
 * title words. When no mask is live, drawFront and paint draw the whole row instead. behindKey,
 * frontKey and moment return a distinct key whenever the visible state changes, and moving(t)
 * while an entry or slide animation runs.
 */
package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Rect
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

import kotlin.math.min

class HeadlineLook(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
    private val spec: HeadlineSpec,
    private val mask: PersonMask?,
) : DataLook(lines, style, w, h), TwoPlaneRenderer {

    override val times = ShowTimes(lines)

    /**
     * Per-line layout built by arrange: the sized title run with its position, box and cap height,
     * plus the row laid out twice (front leaves out the title words, whole keeps every word) and
     * an optional whole-row variant without padding for emphasised words.
     */
    private class Laid(
        val impact: Int,
        val title: Run?,
        val titleX: Float,
        val titleBase: Float,
        val titleBox: RectF?,
        val titleCap: Float,
        val front: RowLaid,
        val whole: RowLaid,
        val wholeUnlit: RowLaid? = null,
    )

    /**
     * Per-word layout of a row; idx maps each slot back to an index in the shown words, and caps
     * flags the words forced to upper case by flow layout.
     */
    private class RowLaid(
        val idx: IntArray,
        val runs: List<Run>,
        val x: FloatArray,
        val base: FloatArray,
        val boxes: List<RectF>,
        val caps: BooleanArray = BooleanArray(idx.size),
    )

    /**
     * Emphasised words drawn in the title face use markWeight when it is positive, otherwise the
     * title weight; both faces take letter spacing from markLsEm and horizontal scale from the row
     * face.
     */
    private val markFace = Face(spec.title.family,
        if (spec.markWeight > 0) spec.markWeight else spec.title.weight,
        spec.title.px, spec.markLsEm, spec.title.metrics, spec.title.italic, spec.row.scaleX)
    private val impactFace = Face(spec.title.family, spec.title.weight, spec.title.px,
        spec.markLsEm, spec.title.metrics, spec.title.italic, spec.row.scaleX)

    private fun cased(t: String, c: Casing) = when (c) {
        Casing.UPPER -> Script.upper(t)
        Casing.LOWER -> t.lowercase()
        Casing.AS_SAID -> t
    }

    /**
     * Non-Latin text gets 0 letter spacing and a scaleX of 1. On the row face with an indicFace
     * set, it uses that family without italic and without metrics; otherwise it uses IndicFaces
     * with indicWeight (or the face weight) capped at 900.
     */
    private fun runOf(face: Face, t: String, px: Float): Run {
        val nl = Script.nonLatin(t)
        val indic = if (nl && face === spec.row) spec.indicFace else null
        val font = if (indic != null) FontBook.font(indic, face.weight, false, px)
                   else if (nl) IndicFaces.font(t, (if (spec.indicWeight > 0) spec.indicWeight else face.weight).coerceAtMost(900))
                   else FontBook.font(face.family, face.weight, face.italic, px)
        return Run(t, font, px, s, if (nl) 0f else face.lsEm,
            if (indic != null) null else if (nl) IndicFaces.metricsFor(t) else face.metrics,
            if (nl) 1f else face.scaleX)
    }

    /**
     * One run per index in idx. The face priority is: emphasis in the title face, then the impact
     * word in the title face, then ranked "content" words, then the row face.
     */
    private fun buildRow(ws: List<TWord>, idx: IntArray, impact: Int, px: Float): List<Run> =
        idx.map { i ->
            val em = ws[i].emphasis && spec.markInTitleFace
            val imp = em || (i == impact && spec.impactInTitleFace)
            val cl = spec.content != null && !imp && ImpactWord.rank(ws[i]) > 0
            val face = when { em -> markFace; imp -> impactFace; cl -> spec.content!!; else -> spec.row }
            val casing = when { cl -> spec.contentCase; i == impact -> spec.impactCase; else -> spec.rowCase }
            // Title-face words use markScale; other words use px, or the content face's size
            // relative to the row face (content.px 40, row.px 50, px 60 gives 48); an impact word
            // outside the title face uses impactScale. The word's own scale and indicScale for
            // non-Latin text multiply the result.
            val base = when { imp -> spec.markScale * px; i != impact -> if (cl) spec.content!!.px * px / spec.row.px else px; else -> spec.impactScale * px }
            val indicS = if (spec.indicScale != 1f && Script.nonLatin(ws[i].text)) spec.indicScale else 1f
            runOf(face, cased(ws[i].text, if (imp) spec.titleCase else casing), base * ws[i].scale * indicS)
        }

    /**
     * Fit layout: the gaps and padding keep their size, and only the runs shrink. Each word gets
     * its own baseline, so its ascent-to-descent box is centred on cy plus a dy offset.
     */
    private fun layFit(ws: List<TWord>, idx: IntArray, impact: Int, fit: RowFit,
                       markPad: Boolean = true): RowLaid {
        val px = spec.row.px * fontScale
        val inLay = spec.rowBoxInLayout
        val pad = if (inLay) (if (spec.rowBoxRoom >= 0) spec.rowBoxRoom else spec.rowBoxPadX) else 0f
        // With markPad false, emphasised title-face words lose their padding; arrange uses this
        // for the wholeUnlit variant.
        val pads = FloatArray(idx.size) { k -> if (markPad || !ws[idx[k]].emphasis || !spec.markInTitleFace) pad else 0f }
        val gap = fit.gapEm * px
        val gaps = (idx.size - 1).coerceAtLeast(0) * gap + pads.sum() * 2f
        var runs = buildRow(ws, idx, impact, px)
        val width0 = runs.sumOf { it.width.toDouble() }.toFloat()
        val avail = boxW * spec.rowMax - gaps
        // Runs are rebuilt at a proportionally smaller size when they overrun: with avail 600 and
        // width0 800, px 60 becomes 45. A zero or negative avail leaves the size unchanged.
        if (width0 > avail && width0 > 0f && avail > 0f) runs = buildRow(ws, idx, impact, px * avail / width0)
        val total = runs.sumOf { it.width.toDouble() }.toFloat() + gaps
        val xs = FloatArray(runs.size); val base = FloatArray(runs.size); val boxes = ArrayList<RectF>()
        // The row starts half its total width left of cx, so the row is centred on cx.
        var x = cx - total / 2f
        for (k in runs.indices) {
            xs[k] = x + pads[k]
            val big = (ws[idx[k]].emphasis && spec.markInTitleFace) ||
                      (idx[k] == impact && (spec.impactInTitleFace || spec.impactScale != 1f))
            // Words drawn large (title-face emphasis, or an impact word in the title face or
            // scaled) take bigDy; the rest take rowDy, both scaled by fontScale.
            base[k] = cy + (runs[k].ascent - runs[k].descent) / 2f + (if (big) spec.bigDy else spec.rowDy) * fontScale
            boxes.add(RectF(xs[k], base[k] - runs[k].ascent, xs[k] + runs[k].width, base[k] + runs[k].descent))
            x += runs[k].width + 2f * pads[k] + gap
        }
        return RowLaid(idx, runs, xs, base, boxes)
    }

    /**
     * Picks flow layout if spec.flow is set, then fit layout if spec.fit is set, and otherwise
     * uses the default layout below, where every word shares one baseline.
     */
    private fun layRow(ws: List<TWord>, idx: IntArray, impact: Int): RowLaid {
        val fl = spec.flow
        if (fl != null) return layFlow(ws, idx, impact, fl)
        val fit = spec.fit
        if (fit != null) return layFit(ws, idx, impact, fit)
        val px = spec.row.px * fontScale
        val inLay = spec.rowBoxInLayout
        val pad = if (inLay) spec.rowBoxPadX else 0f
        var runs = buildRow(ws, idx, impact, px)
        // Measure the boxed width first, then shrink if the row overruns.
        val width = runs.sumOf { it.width.toDouble() + 2f * pad }.toFloat() + spec.gapEm * px * (runs.size - 1).coerceAtLeast(0)
        val budget = boxW * spec.rowMax
        // Padding and gap are both included in width and both scale with size, so one proportional
        // factor brings the row within budget: a budget of 800 and a width of 1000 take px 60 to
        // 48.
        val size = if (width > budget) budget * px / width else px
        if (size != px) runs = buildRow(ws, idx, impact, size)
        // Final metrics with the settled size and gap.
        val g = spec.gapEm * size
        val total = runs.sumOf { it.width.toDouble() + 2f * pad }.toFloat() +
                    (runs.size - 1).coerceAtLeast(0) * g
        // One shared baseline from the row's "H" metrics.
        val hRun = runOf(spec.row, "H", size)
        // Height of "H" as a fraction of the font size, passed to baselineCentered so that the
        // baseline does not depend on each word's own glyphs.
        val html = (hRun.ascent + hRun.descent) / size
        val baseline = hRun.baselineCentered(cy, html)
        val x = FloatArray(runs.size)
        val boxes = ArrayList<RectF>()
        var cur = cx - total / 2f
        for (k in runs.indices) {
            x[k] = cur + pad
            boxes.add(RectF(x[k], baseline - runs[k].ascent, x[k] + runs[k].width, baseline + runs[k].descent))
            cur += runs[k].width + 2f * pad + g
        }
        val base = FloatArray(runs.size) { baseline }
        return RowLaid(idx, runs, x, base, boxes)
    }

    /** Caps rank of a word; words in FLOW_SMALL never rank. */
    private fun capsOf(w: TWord) =
        if (ImpactWord.letters(w.text) in FLOW_SMALL) 0 else ImpactWord.rank(w)

    /** Up to two highest-ranked words of a line, or the longest word when none rank. */
    private fun capsOf(ws: List<TWord>): Set<Int> {
        // Ranked words sort by caps rank descending, and ties go to the earlier index.
        val ranked = ws.indices.filter { capsOf(ws[it]) > 0 }
            .sortedWith(compareByDescending<Int> { capsOf(ws[it]) }.thenBy { it })
        if (ranked.isNotEmpty()) return ranked.take(2).toSet()
        if (ws.isEmpty()) return emptySet()
        // The non-null assertion holds because the empty case returned above; maxByOrNull keeps
        // the first of equally long words.
        val longest = ws.indices.maxByOrNull { ImpactWord.letters(ws[it].text).length }!!
        return setOf(longest)
    }

    /**
     * j walks in step with ids, so zs[j] is the caps flag of the current slot, not of word index
     * i.
     */
    private fun buildFlow(ids: IntArray, ws: List<TWord>, zs: BooleanArray,
                          fl: RowFlow, impact: Int, px: Float): List<Run> {
        var j = 0
        return ids.map { i ->
            val em = ws[i].emphasis && spec.markInTitleFace
            val cas = when {
                em -> spec.titleCase
                // The casing priority is: title case for marked words, then forced upper case for
                // caps words, then as spoken when capsTwo is on (so the impact casing is skipped),
                // then impact casing, then row casing.
                zs[j] -> Casing.UPPER
                fl.capsTwo -> Casing.AS_SAID
                i == impact -> spec.impactCase
                else -> spec.rowCase
            }
            j++
            runOf(if (em) markFace else spec.row, cased(ws[i].text, cas),
                (if (em) spec.markScale * px else px) * ws[i].scale)
        }
    }

    /** Lays the row out over one or more centred lines. */
    private fun layFlow(ws: List<TWord>, idx: IntArray, impact: Int, fl: RowFlow): RowLaid {
        // Caps words are chosen only when capsTwo is set: at most two ranked words per line, or
        // the longest word.
        val zs = BooleanArray(idx.size) { idx[it] in if (fl.capsTwo) capsOf(ws) else emptySet<Int>() }
        val px = spec.row.px * fontScale
        val gap = fl.gap * fontScale
        var runs = buildFlow(idx, ws, zs, fl, impact, px)
        // Shrink when the widest word (wrapping) or the whole line (not wrapping) overruns fitW.
        val wraps = fl.wrapW > 0f
        // An empty row gives width 0, so no shrink happens.
        val width = (if (wraps) runs.maxOfOrNull { it.width } else runs.sumOf { it.width.toDouble() }.toFloat()) ?: 0f
        val fit = fl.fitW - if (wraps) 0f else (runs.size - 1).coerceAtLeast(0) * gap
        // With wrapping, only the widest word must fit fitW, because the lines can break anywhere;
        // without it, the whole line minus its gaps must fit.
        val size = if (width > fit && width > 0f) fit * px / width else px
        if (size != px) runs = buildFlow(idx, ws, zs, fl, impact, size)
        // Wrap when the running width would exceed wrapW, and always break
        // after a word listed in breakAfter.
        val lines = ArrayList<IntRange>()
        run {
            var start = 0; var lineW = 0f
            for (k in runs.indices) {
                val w = runs[k].width
                // A word that would push the line past wrapW starts a new line, but a line's first
                // word is never moved, so a single overlong word keeps its own line.
                if (k > start && wraps && lineW + gap + w > fl.wrapW) { lines.add(start until k); start = k; lineW = 0f }
                lineW += if (k > start) gap + w else w
                // The last word never forces a break, so breakAfter cannot add an empty trailing
                // line.
                if (k + 1 < runs.size && ImpactWord.letters(ws[idx[k]].text) in fl.breakAfter) {
                    lines.add(start..k); start = k + 1; lineW = 0f
                }
            }
            if (start < runs.size) lines.add(start until runs.size)
        }
        val hRun = runOf(spec.row, "H", size)
        val lineH = fl.lineEm * size
        // Lines stack lineH apart, and the stack's total height is centred on cy.
        val firstCy = cy - lines.size * lineH / 2f
        val x = FloatArray(runs.size); val base = FloatArray(runs.size); val boxes = MutableList(runs.size) { RectF() }
        for ((li, range) in lines.withIndex()) {
            val lineW = range.sumOf { runs[it].width.toDouble() }.toFloat() + gap * (range.count() - 1)
            var cur = cx - lineW / 2f
            val b = hRun.baselineIn(firstCy + lineH * li, fl.lineEm)
            for (k in range) { x[k] = cur; base[k] = b
                boxes[k].set(cur, b - runs[k].ascent, cur + runs[k].width, b + runs[k].descent)
                cur += runs[k].width + gap }
        }
        return RowLaid(idx, runs, x, base, boxes, zs)
    }

    /**
     * The title size comes from probing the title text at 100px; the row is laid out both without
     * the title words (front) and with all words (whole).
     */
    override fun arrange(index: Int, line: ResolvedLine): Any {
        val ws = shownWords(line)
        val impact = ImpactWord.pick(ws, spec.tieLast, spec.fallbackLongest)
        var title: Run? = null; var tx = 0f; var cap = 0f; var base = 0f; var box: RectF? = null
        var paired = -1
        if (impact >= 0) {
            var word = ws[impact].text.trim()
            // Pair the impact word with the next ranked word when the combined
            // text stays within titlePairChars.
            val next = ws.getOrNull(impact + 1)
            // Emphasised impact words never pair. pairedOf repeats this test, so both must change
            // together or the front row and frame keys will disagree.
            if (spec.titlePairChars > 0 && !ws[impact].emphasis && next != null && ImpactWord.rank(next) > 0 &&
                word.length + 1 + next.text.trim().length <= spec.titlePairChars) {
                word = word + " " + next.text.trim()
                paired = impact + 1
            }
            word = cased(word, spec.titleCase)
            val probe = runOf(spec.title, word, 100f)
            // Width scales linearly with size: a probe 400 wide, stage.w 1080 and titleWidth 0.8
            // give 0.8*100*1080/400 = 216px, capped at titleMaxPx*fontScale.
            val px = min(spec.titleMaxPx * fontScale, spec.titleWidth * 100f * stage.w / probe.width)
            val r = runOf(spec.title, word, px)
            title = r
            tx = cx - r.width / 2f
            cap = capOf(r)
            // Adding half the cap height centres the capital letters vertically on titleY.
            base = stage.h * spec.titleY + cap / 2f
            box = RectF(tx, base - r.ascent, tx + r.width, base + r.descent)
        }
        // The front row leaves out the title word and its paired word so they
        // are not drawn twice.
        val all = IntArray(ws.size) { it }
        // For a one-word line this is empty, and the front row falls back to all words.
        val shown = all.filter { it != impact && it != paired }.toIntArray()
        // With boxes in the layout and an emphasised word, a variant without the
        // emphasis-exempt padding is laid out for when the lit word is not emphasised.
        val fit = spec.fit
        val wholeUnlit = if (fit != null && spec.rowBoxInLayout && ws.any { it.emphasis })
            layFit(ws, all, impact, fit, markPad = false)
        else null
        return Laid(impact, title, tx, base, box, cap,
            layRow(ws, if (shown.isEmpty()) all else shown, impact), layRow(ws, all, impact), wholeUnlit)
    }

    private fun capOf(r: Run): Float {
        val b = Rect()
        r.paint.getTextBounds("H", 0, 1, b)
        // b.top is negative above the baseline, so its negation is the cap height of "H" before
        // division by s.
        return -b.top / s
    }

    /** A moving key while any word is still entering, otherwise a count of the
     *  words that have started. */
    override fun moment(index: Int, line: ResolvedLine, t: Double): Long {
        // Fades of 1ms or less count as no animation, and a zero rise distance cancels the rise
        // duration.
        fun fade(ms: Float) = if (ms > 1f) ms else 0f
        fun rise(r: Float, ms: Float) = if (r == 0f) 0f else ms
        val ws = shownWords(line)
        if (spec.revealRow || spec.titleOnWord || spec.titleEnterAtStart) {
            val rst = maxOf(
                if (spec.revealRow) maxOf(fade(spec.rowFadeMs), rise(spec.rowRise, spec.rowRiseMs)) else 0f,
                if (spec.titleOnWord || spec.titleEnterAtStart) maxOf(fade(spec.titleFadeMs), rise(spec.titleRise, spec.titleRiseMs)) else 0f,
                if (spec.titleBoxSlideDelayMs >= 0f) spec.titleBoxSlideDelayMs + spec.titleBoxSlideMs else 0f)
            // rst is the longest entry window; while any word is inside it, the frame must be
            // redrawn each time.
            if (ws.any { val dt = t - it.startMs; dt >= 0.0 && dt < rst }) return moving(t)
        }
        var h = 0L
        for (w in ws) {
            // Each started word adds 64, and each word strictly past its start adds 1 more. With
            // three words, two past and one starting exactly at t, the key is 194. For fewer than
            // 64 words, distinct states give distinct keys.
            if (w.startMs <= t) h += 64
            if (w.startMs < t) h += 1
        }
        return h
    }

    /** Whether a person mask is live at timeUs. */
    private fun live(timeUs: Long) = mask != null && mask.liveAt(timeUs)

    /** Cached impact index per line; -2 means not computed yet. */
    private val impactOf = IntArray(lines.size) { -2 }
    /**
     * ImpactWord.pick can return -1 for no impact word, so -2 marks an unfilled slot; a computed
     * -1 is cached like any other result.
     */
    private fun impact(i: Int) = impactOf[i].let { c ->
        if (c != -2) c else ImpactWord.pick(shownWords(lines[i]), spec.tieLast, spec.fallbackLongest)
            .also { impactOf[i] = it }
    }

    override fun behindKey(timeUs: Long): Long {
        val ms = timeUs / 1000.0
        val i = times.at(ms)
        // With no line at t, no live mask or no impact word, there is no behind plane, signalled
        // by -1.
        if (i < 0 || !live(timeUs)) return -1
        val impact = impact(i); if (impact < 0) return -1
        return planeKey(i, titleMoment(shownWords(lines[i]), impact, ms), true)
    }

    override fun frontKey(timeUs: Long): Long {
        val ms = timeUs / 1000.0
        val i = times.at(ms)
        if (i < 0) return -1
        val on = live(timeUs)
        val ws = shownWords(lines[i])
        if (on && spec.revealRow) {
            // Nothing to draw in front yet when every word besides the title
            // words is still ahead.
            val impact = impact(i)
            val p = pairedOf(ws, impact)
            // Only applies when some non-title word exists and none has started before ms; a line
            // of title words alone still gets a front key.
            if (ws.indices.any { it != impact && it != p } &&
                ws.indices.none { it != impact && it != p && ws[it].startMs < ms }) return -1
        }
        return planeKey(i, rowMoment(ws, ms), on)
    }

    /** Index of the word paired into the title with the impact word, or -1. */
    private fun pairedOf(ws: List<TWord>, impact: Int): Int {
        // Mirrors the pairing test in arrange, with the same trimmed lengths measured before
        // casing.
        if (impact < 0 || spec.titlePairChars <= 0 || ws[impact].emphasis) return -1
        val next = ws.getOrNull(impact + 1) ?: return -1
        return if (ImpactWord.rank(next) > 0 &&
            ws[impact].text.trim().length + 1 + next.text.trim().length <= spec.titlePairChars) impact + 1 else -1
    }

    /** Bit 0 always set, bit 1 = lit, bit 2 = box shown. */
    private fun titleMoment(ws: List<TWord>, impact: Int, t: Double): Long {
        if (spec.titleOnWord || spec.titleEnterAtStart) {
            val dt = t - (if (spec.titleOnWord) ws[impact] else ws.first()).startMs
            if (dt < 0) return -1
            // Before entry the title is absent (-1); during its fade or rise every frame differs.
            if (dt < spec.titleFadeMs || (spec.titleRise != 0f && dt < spec.titleRiseMs)) return moving(t)
        }
        val lit = spec.titleLit != null && litIndex(ws, t) == impact
        val showBox = spec.titleBox != null && (lit || spec.titleBoxAlways)
        var h = 1L
        if (lit) h = h or 2
        if (showBox) {
            if (spec.titleBoxSlideDelayMs >= 0f) {
                val sdt = t - ws[impact].startMs - spec.titleBoxSlideDelayMs
                // Before the slide delay has passed, the key omits the box bit, matching
                // paintTitle, which draws no box yet.
                if (sdt < 0) return h
                if (sdt < spec.titleBoxSlideMs) return moving(t)
            }
            h = h or 4
        }
        return h
    }

    private fun rowMoment(ws: List<TWord>, t: Double): Long {
        if (spec.revealRow) {
            val rst = maxOf(spec.rowFadeMs, if (spec.rowRise != 0f) spec.rowRiseMs else 0f)
            if (ws.any { val dt = t - it.startMs; dt >= 0.0 && dt < rst }) return moving(t)
        }
        var h = 0L
        for (w in ws) {
            if (w.startMs <= t) h += 64
            if (w.startMs < t) h += 1
        }
        return h
    }

    private fun paintTitle(canvas: Canvas, l: Laid, lit: Boolean, ws: List<TWord>, t: Double) {
        val tr = l.title ?: return
        var alpha = 1f; var rise = 0f
        if (spec.titleOnWord || spec.titleEnterAtStart) {
            val dt = (t - (if (spec.titleOnWord) ws[l.impact] else ws.first()).startMs).toFloat()
            if (dt < 0) return
            // Alpha rises linearly over titleFadeMs, and the rise offset eases out cubically: with
            // titleRiseMs 300 and dt 150, u is 0.5 and the offset is titleRise*0.125.
            alpha = (dt / spec.titleFadeMs).coerceIn(0f, 1f)
            val u = 1f - (dt / spec.titleRiseMs).coerceIn(0f, 1f)
            rise = spec.titleRise * u * u * u
        }
        // The lit colour applies only when the title is lit and a lit colour is set.
        val capsules = lit && spec.titleLit != null
        // The box wraps the title from its cap height to its baseline, padded.
        var box = if ((capsules || spec.titleBoxAlways) && spec.titleBox != null)
            RectF(l.titleX - spec.titleBoxPadXEm * tr.px, l.titleBase - l.titleCap - spec.titleBoxPadYEm * tr.px,
                l.titleX + tr.width + spec.titleBoxPadXEm * tr.px, l.titleBase + spec.titleBoxPadYEm * tr.px)
        else null
        // The panel slides in from the right after the impact word lands;
        // before that the headline shows without it.
        if (box != null && spec.titleBoxSlideDelayMs >= 0f) {
            val sdt = (t - ws[l.impact].startMs).toFloat() - spec.titleBoxSlideDelayMs
            if (sdt < 0) box = null
            else {
                val p = 1f - (sdt / spec.titleBoxSlideMs).coerceIn(0f, 1f)
                // At the slide start p is 1, so the box's left edge sits at stage.w; it settles at
                // its laid-out place as p falls to 0. Its vertical extent then comes from
                // titleBoxTop and titleBoxBottom instead of the text.
                val off = (stage.w - box.left) * p * p * p
                box = RectF(box.left + off, spec.titleBoxTop * stage.h, box.right + off, spec.titleBoxBottom * stage.h)
            }
        }
        // The box is drawn before the word so the text lands on top of it.
        box?.let { Press.tab(canvas, it, spec.titleBox!!, spec.titleBoxRadius, s) }
        Press.word(canvas, tr, tr.text, l.titleX, l.titleBase, l.titleBox!!,
            Daub(if (capsules) spec.titleLit!! else spec.titleColor, smudges = spec.titleSmudges, opacity = alpha, dy = rise), s)
    }

    private fun paintRow(canvas: Canvas, ws: List<TWord>, row: RowLaid, impact: Int, lit: Int, t: Double) {
        for (k in row.runs.indices) {
            val i = row.idx[k]
            val wt = ws[i]
            var alpha = 1f; var rise = 0f
            if (spec.revealRow) {
                val dt = (t - wt.startMs).toFloat()
                // In reveal mode a word is skipped until strictly after its start; alpha is then
                // linear over rowFadeMs and the rise eases out quadratically.
                if (dt <= 0f) continue
                alpha = (dt / spec.rowFadeMs).coerceIn(0f, 1f)
                val u = 1f - (dt / spec.rowRiseMs).coerceIn(0f, 1f)
                rise = spec.rowRise * u * u
            }
            val light = i == lit
            val big = wt.emphasis && spec.markInTitleFace
            // A word's own colour wins. Title-face words use markRowColor, else the title lit
            // colour (or the row lit colour) when lit, else titleColor. Other words go lit, then
            // impact, then content colour for ranked words, then idle.
            val color = wt.color ?: if (big) (spec.markRowColor ?: if (light) spec.titleLit ?: spec.lit else spec.titleColor)
                        else when { light -> spec.lit; i == impact -> spec.impactColor
                                    spec.contentColor != null && ImpactWord.rank(wt) > 0 -> spec.contentColor!!
                                    else -> idleOf() }
            // Lit, impact, marked, caps and content-coloured words stay fully
            // opaque; the rest use the idle opacity.
            val clrContent = spec.contentColor != null && ImpactWord.rank(wt) > 0
            val softC = if (light || i == impact || big || row.caps[k] || clrContent) 1f else spec.flow?.idleOpacity ?: spec.idleOpacity
            // The lit word, and a boxed impact word, get a box behind them.
            val box = spec.rowBox
            // The box pads the word's laid-out box by rowBoxPadX and rowBoxPadY, separately from
            // any padding reserved in the layout.
            if (box != null && (light || (i == impact && spec.impactBoxed && !big))) {
                val rr = row.boxes[k]
                Press.tab(canvas, RectF(rr.left - spec.rowBoxPadX, rr.top - spec.rowBoxPadY,
                    rr.right + spec.rowBoxPadX, rr.bottom + spec.rowBoxPadY), box, spec.rowBoxRadius, s)
            }
            Press.word(canvas, row.runs[k], row.runs[k].text, row.x[k], row.base[k], row.boxes[k],
                Daub(color, spec.rowOutline, spec.rowOutlineColor,
                    smudges = if (big) spec.markRowSmudges ?: spec.rowSmudges else spec.rowSmudges,
                    opacity = softC * alpha, dy = rise), s)
        }
    }

    /** The style's text colour, else the spec's idle colour. */
    private fun idleOf() = style.textColor ?: spec.idle

    /**
     * The unlit variant is used whenever the lit word is not emphasised, including when no word is
     * lit (lit is -1).
     */
    private fun wholeAt(l: Laid, ws: List<TWord>, lit: Int) =
        if (l.wholeUnlit != null && ws.getOrNull(lit)?.emphasis != true) l.wholeUnlit else l.whole

    override fun paint(canvas: Canvas, index: Int, line: ResolvedLine, laid: Any, t: Double) {
        val l = laid as Laid
        val ws = shownWords(line)
        val lit = litIndex(ws, t)
        // This single-plane path draws only the row and never the title.
        paintRow(canvas, ws, wholeAt(l, ws, lit), l.impact, lit, t)
    }

    private fun at(timeUs: Long) = times.at(timeUs / 1000.0)

    override fun drawBehind(canvas: Canvas, timeUs: Long) {
        val i = at(timeUs); if (i < 0 || !live(timeUs)) return
        val l = laid(i) as Laid
        val ws = shownWords(lines[i])
        // The title is lit only while the impact word itself is the lit word.
        paintTitle(canvas, l, l.impact >= 0 && litIndex(ws, timeUs / 1000.0) == l.impact, ws, timeUs / 1000.0)
    }

    override fun drawFront(canvas: Canvas, timeUs: Long) {
        val i = at(timeUs); if (i < 0) return
        val l = laid(i) as Laid
        val ws = shownWords(lines[i])
        val t = timeUs / 1000.0
        val lit = litIndex(ws, t)
        // With a live mask the front plane leaves the title words out.
        if (live(timeUs)) paintRow(canvas, ws, l.front, l.impact, lit, t)
        else paintRow(canvas, ws, wholeAt(l, ws, lit), l.impact, lit, t)
    }
}
