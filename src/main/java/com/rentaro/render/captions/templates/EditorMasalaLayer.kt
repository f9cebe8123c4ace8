/*
 * Lays out and draws a caption line as one enlarged hero word, with the other words wrapped into
 * small context blocks above and below it. layout() picks the hero index and a persona, and fits
 * both the context size and the hero size to 94% of the box. It then splits the remaining words at
 * the hero, wraps each side with lines(), and seats the top block, the hero and the bottom block
 * downward from one shared y cursor so the stack is centred on cy. The Layout it returns as Any is
 * cast back in drawLine(), which paints every row background first, then each word with its
 * entrance pose.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph

/**
 * Editor masala: one hero word set large in the middle (the emphasised word,
 * else the longest non-stopword, else the longest word) in one of two
 * personas, picked by the personaMode slot or a hash of the line
 * (A: lowercase serif italic at 600, B: uppercase heavy sans with a soft
 * glow). The words before and after the hero sit in small context rows above
 * and below it; which side goes on top and the sideways offset of each block
 * come from hashes of the line.
 */
class EditorMasalaLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    CaptionLayer(lines, style, w, h) {

    /**
     * Any word that appears here after cleaning and lowercasing is never chosen by pickHero(); the
     * set mixes English and romanised non-English function words.
     */
    private val stopwords = setOf(
        "the", "a", "an", "and", "or", "but", "is", "are",
        "was", "were", "be", "been", "to", "of", "in", "on", "for", "with", "at", "by", "it", "this", "that", "you",
        "your", "they", "have", "has", "had", "will", "would", "what", "when", "where", "why", "how", "from",
        "just", "not", "about", "into", "hai", "hain", "tha", "thi", "ki", "ka", "ke", "ko", "se", "mein", "par",
        "aur", "ya", "nahi", "kya", "jo", "woh", "yeh", "bhi", "toh", "kar", "raha", "rahe", "mera", "tera", "aap",
        "hum", "ahe", "ani", "pan", "mi", "tu", "kay", "naan", "nee", "avan", "aval", "adi", "idi", "oru", "illa",
        "enna", "nenu", "nuvvu", "oka", "ledu", "emi", "ami", "tumi", "eta", "ekta", "nei", "ache"
    )

    /**
     * A word ready to paint: its run, left x, baseline, resolved colour, start time for the
     * entrance animation and any glow shadows (context words get none).
     */
    private class Placed(
        val w: TWord, val run: Run, val x: Float, val baseline: Float,
        val color: Int, val startMs: Long, val shadows: List<Shadow>
    )
    /**
     * Background rectangle of one seated row, in canvas pixels.
     */
    private class Row(val left: Float, val top: Float, val right: Float, val bottom: Float)
    /**
     * One wrapped context row; width is the run widths plus the gaps between them, with no leading
     * or trailing gap.
     */
    private class HLine(val runs: List<Pair<TWord, Run>>, val width: Float)
    private class Layout(val words: List<Placed>, val rows: List<Row>)

    /**
     * Returns the index of the longest cleaned non-stopword of at least 4 characters, because
     * bestLen starts at 3 and must be beaten strictly; ties keep the earlier word, and -1 means
     * none qualified. Example: "make it happen now" picks "make" (4), then "happen" (6), giving
     * index 2.
     */
    private fun pickHero(ws: List<TWord>): Int {
        var best = -1; var bestLen = 3
        for (i in ws.indices) {
            val c = Script.cleanLN(ws[i].text).lowercase()
            if (c.length > bestLen && !stopwords.contains(c)) { bestLen = c.length; best = i }
        }
        return best
    }

    /** djb2-style hash of the salt followed by the word texts, kept non-negative. */
    private fun emHash(ws: List<TWord>, salt: String): Int {
        var src = salt
        for (w in ws) src += w.text
        var hash = 5381
        // Masking after each step keeps the value non-negative, so callers' % 2 tests yield only 0
        // or 1.
        for (c in src) hash = (hash * 33 xor c.code) and 0x7fffffff
        return hash
    }

    // Changes every frame while a word is entering, else counts the started words.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // The entry window shrinks as animSpeed grows: 320 ms at speed 1, 160 ms at speed 2.
        val enter = 320.0 / kitOf(i).animSpeed
        var idx = 0
        for (wd in line.words) {
            // The first word found inside its window makes the key depend on t; words after it are
            // not examined.
            if (t >= wd.startMs && t < wd.startMs + enter) return moving(t)
            if (t >= wd.startMs) idx++
        }
        return idx.toLong()
    }

    /** Font for a context word: the contextFont slot (Montserrat by default)
     *  at 600, or an Indic face for non-Latin text. */
    private fun ctxFont(w: TWord, text: String, px: Float): Font =
        if (Script.nonLatin(text)) IndicFaces.font(text, 600)
        else kit.font(
            kit.slotFamily("contextFont", Fonts.MONTSERRAT), 600,
            kit.slotItalic("contextFont", false), px, w
        )

    override fun layout(i: Int, line: ResolvedLine): Any {
        val words = line.words
        val fs = sz(15f)
        val gap = kit.wordGap(sz(2f))
        val wrap = kit.wrapGap(sz(2f))
        val lead = kit.stackGap(Fit.jsRound(0.12f * fs))
        val ctxCol = kit.slotColor("contextColor") ?: textColor

        // Hero choice falls back in order: the first emphasised word, then pickHero(), then the
        // longest raw text, with ties going to the earliest word.
        var heroIdx = words.indexOfFirst { isEmph(it) }
        if (heroIdx == -1) heroIdx = pickHero(words)
        if (heroIdx == -1) {
            var lg = 0
            for (j in words.indices) if (words[j].text.length > words[lg].text.length) lg = j
            heroIdx = lg
        }

        // "A" forces the serif italic persona and "B" the heavy sans; any other value uses the
        // parity of the unsalted hash, so the same words always get the same persona.
        val forceVariant = kit.slot("personaMode")
        val heroIta: Boolean = when (forceVariant) {
            "A" -> true
            "B" -> false
            else -> (emHash(words, "") % 2) == 0
        }

        // ---------- context words ----------
        val ctxPrepped = words.map { kit.text(it, it.text) }
        val ctxItems = words.mapIndexed { j, wj ->
            Fit.Item(ctxPrepped[j], fs * kit.zoom(wj), kit.fwf(1f))
        }
        // The fit runs over all words, hero included, so both context blocks share one size.
        val ctxPx2 = Fit.fitPx(fs, Fit.fitWordScale(ctxItems, boxPx * 0.94f))

        val before = words.subList(0, heroIdx)
        val after = words.subList(heroIdx + 1, words.size)

        // ---------- hero word ----------
        val heroW = words[heroIdx]
        // Non-Latin hero text is left unchanged; Latin text is lowercased for persona A and
        // uppercased for B.
        val heroPrepped = if (Script.nonLatin(heroW.text)) heroW.text
            else if (heroIta) heroW.text.lowercase() else Script.upper(heroW.text)
        val heroPrep = kit.text(heroW, heroPrepped)
        val heroZoom = if (heroIta) 2.5f else 2.2f
        // Starts at the persona zoom (2.5 or 2.2) applied to the base size, times the word's own
        // zoom, then shrinks to fit 94% of the box.
        var heroPx = Fit.jsRound(kit.emphSizeNative(heroZoom) * fs) * kit.zoom(heroW)
        heroPx = Fit.fitPx(heroPx, Fit.fitWordScale(listOf(Fit.Item(heroPrep, heroPx, kit.fwf(1f))), boxPx * 0.94f))
        // Precedence: the word's own colour, then the persona's colour slot, then the accent
        // colour, then a fixed per-persona fallback.
        val heroColor = heroW.color ?: (if (heroIta) (kit.slotColor("heroAColor") ?: accentColor ?: -1) else (kit.slotColor("heroBColor") ?: accentColor ?: -0x2900))
        // Only persona B gets the two-layer white glow.
        val heroShadows = if (heroIta) emptyList() else listOf(
            Shadow(0f, 0f, Ink.textShadowSigma(sz(15f)), Color.argb(102, 255, 255, 255)),
            Shadow(0f, 0f, Ink.textShadowSigma(sz(30f)), Color.argb(51, 255, 255, 255))
        )
        // Non-Latin heroes use an Indic face at the persona weight; otherwise the persona's font
        // slot supplies the family and italic flag.
        val heroFont: Font = if (Script.nonLatin(heroW.text)) IndicFaces.font(heroW.text, if (heroIta) 600 else 900)
            else if (heroIta) kit.font(
                kit.slotFamily("heroAFont", Fonts.INSTRUMENT_SERIF_ITALIC), 600,
                kit.slotItalic("heroAFont", true), heroPx, heroW, true
            ) else kit.font(
                kit.slotFamily("heroBFont", Fonts.MONTSERRAT), 900,
                kit.slotItalic("heroBFont", false), heroPx, heroW, true
            )
        val heroRun = Run(
            heroPrep, heroFont, heroPx, s, kit.lsEm(heroPx, 0f, heroW),
            Script.nonLatin(heroW.text).let { if (it) IndicFaces.metricsFor(heroW.text) else null }
        )

        // By default the words after the hero go on top; an odd hash swaps the sides.
        val splitHash = emHash(words, "hemi")
        val splitEnabled = (splitHash % 2) != 0
        var splitL: List<TWord> = before
        var splitR: List<TWord> = after
        if (splitEnabled) { val tmp = splitL; splitL = splitR; splitR = tmp }
        val diagHash = emHash(words, "diag")
        // The top block shifts by diagY and the bottom by tRot, always in opposite directions:
        // with fs 20, diagY is +30 or -30 and tRot its negation.
        val diagY = if (diagHash % 2 != 0) Fit.jsRound(1.5f * fs) * -1 else Fit.jsRound(1.5f * fs)
        val tRot = -diagY

        // Context rows are 0.8× the fitted context size tall.
        val rowPx = 0.8f * ctxPx2

        // The V list is seated above the hero and the Tok list below it.
        val ctxLinesV: List<HLine> = lines(ctxPx2, gap, splitR)
        val ctxTokV: List<HLine> = lines(ctxPx2, gap, splitL)

        // ---------- measure the stack and seat it ----------
        val mRVh = blockH(rowPx, wrap, ctxLinesV)
        val mLVh = blockH(rowPx, wrap, ctxTokV)
        // The height is summed in seating order: top block, lead only if the top block exists,
        // hero, lead only if the bottom block exists, bottom block. Changing one sequence without
        // the other puts the stack off centre.
        var stackH = mRVh
        if (ctxLinesV.isNotEmpty()) stackH += lead
        stackH += heroPx
        if (ctxTokV.isNotEmpty()) stackH += lead
        stackH += mLVh

        // oy is the shared y cursor that seatBlock and the hero seating advance downward; starting
        // half the stack above cy centres the stack.
        var oy = cy - stackH / 2f

        val placed = ArrayList<Placed>()
        val rows = ArrayList<Row>()

        fun seatBlock(layoutLines: List<HLine>, tilt: Float, fs2: Float) {
            // Lines align within the widest line's span, which is centred on cx and then shifted
            // by tilt.
            val maxW = layoutLines.maxOfOrNull { it.width } ?: 0f
            val x0 = cx - maxW / 2f + tilt
            for (ln in layoutLines) {
                var x = kit.alignLeft(x0, maxW, ln.width)
                rows.add(Row(x, oy, x + ln.width, oy + fs2))
                for ((wd, run) in ln.runs) {
                    // Context baselines use run.above(0.8f), to match the 0.8× row height; the
                    // hero uses 1f.
                    placed.add(Placed(wd, run, x, oy + run.above(0.8f), wd.color ?: ctxCol, wd.startMs, emptyList()))
                    x += run.width + gap
                }
                oy += fs2 + wrap
            }
            // Removes the wrap added after the last row, so the block's height equals blockH().
            if (layoutLines.isNotEmpty()) oy -= wrap
        }

        // Top context block, offset sideways by diagY.
        seatBlock(ctxLinesV, diagY, rowPx)
        if (ctxLinesV.isNotEmpty()) oy += lead

        // ---------- seat hero word ----------
        val heroAt = placed.size
        rows.add(Row(cx - heroRun.width / 2f, oy, cx + heroRun.width / 2f, oy + heroPx))
        placed.add(Placed(heroW, heroRun, cx - heroRun.width / 2f, oy + heroRun.above(1f), heroColor, heroW.startMs, heroShadows))
        oy += heroPx

        // Bottom context block, offset the other way.
        if (ctxTokV.isNotEmpty()) oy += lead
        seatBlock(ctxTokV, tRot, rowPx)

        // Draw the hero first.
        placed.add(0, placed.removeAt(heroAt))

        return Layout(placed, rows)
    }

    // Greedy wrap of context words into rows no wider than the box.
    private fun lines(fs2: Float, gap: Float, wordsIn: List<TWord>): List<HLine> {
        if (wordsIn.isEmpty()) return emptyList()
        val measured = wordsIn.map { wd ->
            val t = kit.text(wd, wd.text)
            val pxz = fs2 * kit.zoom(wd)
            val f = ctxFont(wd, t, pxz)
            wd to Run(
                t, f, pxz, s, kit.lsEm(pxz, 0f, wd),
                if (Script.nonLatin(wd.text)) IndicFaces.metricsFor(wd.text) else null
            )
        }
        // The forced break index in two-line mode, or -1, which matches no index.
        val br = if (twoLines) Rows.twoLineBreak(wordsIn) else -1
        val out = ArrayList<HLine>()
        var cur = ArrayList<Pair<TWord, Run>>()
        var curW = 0f
        for ((j, pair) in measured.withIndex()) {
            val gapHere = if (cur.isEmpty()) 0f else gap
            val nw = pair.second.width + gapHere + curW
            // A new row starts before word j when the current row is non-empty and either j is the
            // forced break or the word would exceed boxPx; a word wider than the box still gets a
            // row of its own. Example: boxPx 300, gap 10, widths 120, 120, 100 give rows of 250
            // and 100.
            if (cur.isNotEmpty() && (j == br || nw > boxPx)) {
                out.add(HLine(cur, curW)); cur = ArrayList(); curW = 0f
            }
            curW += (if (cur.isEmpty()) 0f else gap) + pair.second.width
            cur.add(pair)
        }
        if (cur.isNotEmpty()) out.add(HLine(cur, curW))
        return out
    }

    /**
     * For n rows: n × rowPx + (n − 1) × wrap. For example, 2 rows of 16 with wrap 4 give 36, and
     * an empty block gives 0.
     */
    private fun blockH(rowPx: Float, wrap: Float, layoutLines: List<HLine>): Float =
        if (layoutLines.isEmpty()) 0f else layoutLines.size * rowPx + (layoutLines.size - 1) * wrap

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val L = layout as Layout
        // All backgrounds go down before any word, so no background covers a word.
        for (r in L.rows) kit.rowBackground(canvas, r.left, r.top, r.right, r.bottom)
        for (wd in L.words) {
            // Scales the time elapsed since the word's start by animSpeed, so the fallback
            // entrance plays faster at higher speeds.
            val snap = wd.startMs + (t - wd.startMs) * kit.animSpeed
            var pose = kit.inAnimPose(wd.startMs.toDouble(), t, sz(10f))
            // The kit's pose wins; only when it is null is a 320 ms fallback entrance built from
            // the scaled time.
            if (pose == null) pose = Motion.entrancePose(snap.toFloat(), wd.startMs.toFloat(), 320f, null, 150f, 0f, sz(10f), 2.5f)
            kit.paint(canvas, wd.w, wd.run, wd.x, wd.baseline, t, wd.color, null, wd.shadows, emptyList(), pose)
        }
    }
}
