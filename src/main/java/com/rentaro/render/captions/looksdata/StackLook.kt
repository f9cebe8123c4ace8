/*
 * Renders the active phrase as a vertical stack with one word per line. Each word fades in, loses
 * its blur and scales up around a point just above its baseline. The clock picks the phrase for a
 * given time. lay turns that phrase into positioned Line records and caches only the latest one,
 * and draw paints each record whose entry time has passed. Layout works in stage units, and
 * coordinates are multiplied by s only when painting. frameKey folds the phrase and the entry
 * state into a number that stays the same while the drawn picture cannot change.
 */
package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage
import com.rentaro.render.gpu.Plane
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Stacks the words of each phrase one to a line, coloured alternately with the accent
 * and the text colour. Each word fades, sharpens and springs into place as it enters.
 */
class StackLook(
    private val lines: List<ResolvedLine>,
    private val style: CaptionStyle,
    width: Int,
    height: Int,
) : FrameRenderer {
    private val stage = Stage(width, height)
    private val s = stage.s
    private val phrases = PhraseCut.cut(lines)
    private val clock = PhraseClock(phrases)

    /**
     * A NaN, infinite, zero or negative scale falls back to 1, so font sizes stay positive and
     * finite.
     */
    private val fontScale = if (style.sizeScale.isFinite() && style.sizeScale > 0f) style.sizeScale else 1f
    private val cy = stage.h * style.yPercent / 100f
    private val lime = style.accentColor ?: 0xFFD7FF3A.toInt()
    private val white = style.textColor ?: 0xFFFFFFFF.toInt()

    /**
     * One laid-out word: left and baseline are in stage units, and enter is the time in ms at
     * which its animation starts.
     */
    private class Line(
        val run: Run,
        val left: Float,
        val baseline: Float,
        val color: Int,
        val enter: Double,
        val soft: SoftCopy,
        val card: SoftCopy,
    )

    /** Laid-out lines per phrase; only the most recently laid phrase is kept. */
    private val laid = arrayOfNulls<List<Line>>(phrases.size)
    /**
     * Index of the phrase whose layout is cached, or -1 before the first layout; lay uses it to
     * evict the previous phrase.
     */
    private var lastLaid = -1
    /**
     * Each thread gets its own Paint, so concurrent draws never share this mutable scratch paint.
     */
    private val work: ThreadLocal<Paint> = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }
    private val softPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private fun runOf(text: String, px: Float): Run {
        // Words that Script.nonLatin flags use the TEKO_DEVA face at weight 600; all other words
        // use ANTON at 400.
        val font: Font = if (Script.nonLatin(text)) FontBook.font(TEKO_DEVA, 600, px = px) else FontBook.font(Fonts.ANTON, 400, px = px)
        return Run(text, font, px, s)
    }

    private fun lay(i: Int): List<Line> {
        laid[i]?.let { return it }
        val p = phrases[i]
        // Picks the size row by word count, clamped to 1..3; phrases with more words still use the
        // three-word row.
        val horizs = SIZES[p.words.size.coerceIn(1, 3) - 1]
        val texts = p.words.mapIndexed { k, w ->
            val t = Script.upper(w.text.trim())
            // Only the last word of a caption-closing phrase gets a period, and only if it ends in
            // a Latin capital or a digit: "GO" becomes "GO.", while a non-Latin ending is left as
            // it is.
            if (k == p.words.size - 1 && p.closesCaption && t.isNotEmpty()) {
                val last = t.last()
                if (last in 'A'..'Z' || last in '0'..'9') "$t." else t
            } else t
        }
        val runs = texts.mapIndexed { k, t ->
            val px = horizs[minOf(k, horizs.size - 1)] * stage.h * fontScale * p.words[k].scale
            val run = runOf(t, px)
            val maxW = stage.w * FIT
            // An over-wide run is rebuilt at a size reduced by the ratio maxW/width, which assumes
            // width grows in proportion to px.
            if (run.width > maxW) runOf(t, px * maxW / run.width) else run
        }
        var total = 0f
        // Every line except the last advances by px*STEP, and the last counts its full px, so
        // total is the stack height used for vertical centring on cy.
        for (k in runs.indices) total += if (k < p.words.size - 1) runs[k].px * STEP else runs[k].px
        var y = cy - total / 2f + DROP
        val baselines = FloatArray(p.words.size)
        for (k in runs.indices) {
            baselines[k] = y + runs[k].px * (if (Script.nonLatin(texts[k])) BASELINE_DEVA else BASELINE)
            y += runs[k].px * STEP
        }
        val drop = if (p.words.size >= 3) nudge(runs[0]) else 0f
        val leftO = FloatArray(p.words.size) { k -> if (k == 2) -drop else 0f }
        // A second line narrower than 90% of the first is centred under it, not left-aligned.
        if (p.words.size >= 3 && runs[1].width < runs[0].width * NARROW) {
            leftO[1] = (runs[0].width - runs[1].width) / 2f
        }
        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        for (k in runs.indices) { lo = min(lo, leftO[k]); hi = max(hi, leftO[k] + runs[k].width) }
        // Centres the stack's full horizontal extent, including the offsets, on a point 4% of the
        // stage width left of centre.
        val anchor = stage.w / 2f + stage.w * CENTRE_SHIFT - (lo + hi) / 2f
        val out = ArrayList<Line>(runs.size)
        for ((k, run) in runs.withIndex()) {
            // Unless the word sets its own colour, colours alternate by phrase index plus line
            // index, so consecutive phrases start on opposite colours.
            out.add(Line(
                run, anchor + leftO[k], baselines[k],
                p.words[k].color ?: if ((p.index + k) % 2 == 0) lime else white,
                p.words[k].startMs - LET_GO_MS,
                SoftCopy.of(run, SHADOW_SIGMA * s),
                SoftCopy.of(run, 0f),
            ))
        }
        // Keeps at most one laid phrase in memory: a different previous index is cleared before
        // this one is stored.
        synchronized(laid) {
            if (lastLaid in laid.indices && lastLaid != i) laid[lastLaid] = null
            lastLaid = i
            laid[i] = out
        }
        return out
    }

    /** Horizontal shift of the third line, taken from the width of the first. */
    private fun nudge(first: Run): Float = first.width * NUDGE_PER_FIRST - fontScale * NUDGE_AT_ZERO

    /**
     * Steps every quarter millisecond while a word is settling; otherwise changes only
     * with the phrase and the number of words that have entered.
     */
    override fun frameKey(timeUs: Long): Long {
        val tMs = timeUs / 1000.0
        val at = clock.at(tMs)
        // -1 means no phrase is active at this time.
        if (at < 0) return -1L
        var settled = 0L
        for (w in phrases[at].words) {
            val t = tMs - (w.startMs - LET_GO_MS)
            // While any word is inside its 600 ms settling window, the key has the phrase in bits
            // 40 and up, the MOVING bit 39, and the quarter-millisecond count masked to 39 bits,
            // so it changes almost every frame.
            if (t >= 0.0 && t < SETTLE_MS) return (at.toLong() shl 40) or MOVING or (Math.round(tMs * 4).toLong() and 0x7fffffffffL)
            if (t >= 0) settled++
        }
        // Once nothing is settling, the key is the phrase and the count of entered words: phrase 2
        // with two words in gives (2 shl 40) or 2.
        return (at.toLong() shl 40) or settled
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val tMs = timeUs / 1000.0
        val at = clock.at(tMs)
        if (at < 0) return
        for (l in lay(at)) {
            val t = tMs - l.enter
            if (t < 0) continue
            paintLine(canvas, l, t)
        }
    }

    private fun paintLine(canvas: Canvas, l: Line, t: Double) {
        // The alpha ramps over 12–68 ms after entry: at t = 40 it is (40-12)/56 = 0.5, and at t ≤
        // 12 nothing is drawn.
        val ap = ((t - FADE_FROM_MS) / (FADE_TO_MS - FADE_FROM_MS)).toFloat().coerceIn(0f, 1f)
        if (ap <= 0f) return
        // The blur starts at 3 and falls linearly to 0 at 85 ms: at t = 40 it is 3*(1-40/85) ≈
        // 1.59.
        val blur = BLUR0 * (1f - (t / BLUR_MS).toFloat()).coerceIn(0f, 1f)
        // The scale runs from 0.8 toward 1 along the SPRING curve.
        val sc = (SCALE0 + (1.0 - SCALE0) * SPRING.at(t)).toFloat()
        val ox = s * l.left
        // The scale pivot sits 0.15 of the font size above the baseline at the line's left edge;
        // save and restore keep the scale local to this word.
        val oy = s * (l.baseline - l.run.px * ORIGIN_UP)
        canvas.save()
        if (sc != 1f) canvas.scale(sc, sc, ox, oy)
        val p = work.get()!!.apply { set(l.run.paint); style = Paint.Style.FILL }
        // The blurred drop shadow is drawn first, under every branch, offset SHADOW_DY down and
        // faded with the word.
        l.soft.draw(canvas, ox, s * l.baseline, 0f, s * SHADOW_DY, Ink.alphaTint(SHADOW, ap), softPaint)
        when {
            // A transparent fill with a coloured shadow stands in for a blurred glyph.
            blur > 0.05f -> {
                p.color = Color.TRANSPARENT
                // An opaque shadow colour would take the fill's zero alpha, so it is kept just below opaque.
                val glow = Ink.alphaTint(l.color, ap).let { (it and 0xFFFFFF) or (Color.alpha(it).coerceAtMost(254) shl 24) }
                p.setShadowLayer(Ink.radiusForSigma(s * blur), 0f, 0f, glow)
                canvas.drawText(l.run.text, ox, s * l.baseline, p)
                p.clearShadowLayer()
            }
            // While the word is still scaling or fading, the precomputed unblurred copy is tinted
            // instead of drawing the text live.
            abs(sc - 1f) > 0.002f || ap < 1f -> l.card.draw(canvas, ox, s * l.baseline, 0f, 0f, Ink.alphaTint(l.color, ap), softPaint)
            else -> { p.color = l.color; canvas.drawText(l.run.text, ox, s * l.baseline, p) }
        }
        canvas.restore()
    }

    companion object {
        /**
         * Bit 39 sits between the 39-bit time field and the phrase bits, so moving keys never
         * equal settled ones.
         */
        private const val MOVING = 0x8000000000L
        private const val SHADOW = 0x59000000.toInt()
        /** The face used for non-Latin words. */
        val TEKO_DEVA = Family("\"LyricTeko\", sans-serif", FaceFile("fonts/LyricTeko-Deva.ttf", 600))

        private const val NUDGE_PER_FIRST = 0.0461f
        private const val NUDGE_AT_ZERO = 0.684f

        /**
         * Font sizes as fractions of stage height, one row per word count and one entry per line
         * position.
         */
        private val SIZES = arrayOf(
            floatArrayOf(0.1333f), floatArrayOf(0.1069f, 0.1472f), floatArrayOf(0.1069f, 0.1477f, 0.0743f),
        )
        /**
         * Line advance as a fraction of each line's font size.
         */
        private const val STEP = 0.855f
        // Baselines as fractions of the font size, for Latin and non-Latin runs.
        private const val BASELINE = 0.9236f
        private const val BASELINE_DEVA = 0.7415f
        private const val NARROW = 0.9f
        private const val DROP = -0.3f
        private const val CENTRE_SHIFT = -0.04f
        private const val FIT = 0.66f
        private const val ORIGIN_UP = 0.15f
        private const val BLUR0 = 3f
        private const val SCALE0 = 0.8
        /**
         * Each word starts animating 60 ms before its own start time.
         */
        private const val LET_GO_MS = 60.0
        private const val FADE_FROM_MS = 12.0
        private const val FADE_TO_MS = 68.0
        private const val BLUR_MS = 85.0
        /**
         * Length of the window in which frameKey treats a word as still moving.
         */
        private const val SETTLE_MS = 600.0
        private const val SHADOW_SIGMA = 3.5f
        private const val SHADOW_DY = 1f


        private val SPRING = Bounce(19.5, 0.37)
    }
}
