/*
 * Draws timed word-by-word captions, one horizontally centred row per caption, with a sun and a
 * daisy that bloom in two corners when the first caption starts. Caption windows are precomputed
 * in `from`/`until`; `capAt` picks the caption for a time, `fade` and the per-word sing ramp set
 * its alpha, and `frameKey` encodes whether a frame can be reused. When the current line is
 * flagged behind and the person mask is live, the paper goes on the back plane and words plus
 * flowers on the front; otherwise one pass draws shadowed words and flowers. Rows, flower bitmaps
 * and the paper shader are built on first use and then reused.
 */
package com.rentaro.render.captions.looksdata

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The Meadow look: captions with a sun and a daisy blooming in the corners.
 *
 * - Behind-flagged line over a live person mask: the back plane is the paper
 *   ([PAPER_KEY], drawn by `drawBehind`); the front plane holds the captions
 *   and flowers only.
 * - Otherwise everything is drawn in one pass, with an airbrush shadow under
 *   the words.
 */
class MeadowLook(
    private val lines: List<ResolvedLine>,
    private val style: CaptionStyle,
    width: Int,
    height: Int,
    private val mask: PersonMask?,
) : TwoPlaneRenderer {

    /**
     * Layout runs in stage units (`stage.w`, `stage.h`), and every position is multiplied by `s`
     * when it is drawn to the canvas.
     */
    private val stage = Stage(width, height)
    private val s = stage.s
    private val outW = width
    private val outH = height
    /**
     * A NaN, infinite, zero or negative size scale falls back to 1.
     */
    private val fontScale = style.sizeScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    /**
     * Vertical anchor of the row, for example yPercent 80 on a 1920-tall stage gives 1536.
     */
    private val cy = stage.h * style.yPercent / 100f

    /**
     * `x` holds the left edge of each run and `base` the shared baseline, both in stage units.
     */
    private class Row(val runs: List<Run>, val x: FloatArray, val base: Float)

    // Caption ranges from the word starts: each caption opens LEAD_MS before
    // its first word.

    private val caps: List<List<TWord>> = lines.map { line ->
        line.words.filter { !it.hidden }.ifEmpty { line.words }
    }
    /**
     * Hidden words are dropped unless every word of the line is hidden, so each line needs at
     * least one word. Example: a first word at 5000 ms opens the caption at 4900 ms.
     */
    private val from = DoubleArray(caps.size) { caps[it].first().startMs - LEAD_MS }

    // Each caption holds until GAP_MS before the next one starts; the last one
    // lingers 4 s past the end of its last word.
    private val until = DoubleArray(caps.size) { i ->
        if (i + 1 < caps.size) caps[i + 1].first().startMs - GAP_MS else caps[i].last().endMs + 4000.0
    }

    /**
     * Rows are laid out once per caption on first use and cached here.
     */
    private val rows = arrayOfNulls<Row>(caps.size)
    private fun row(i: Int): Row {
        rows[i]?.let { return it }
        val texts = caps[i].map { it.text.trim() }
        // Shrink the font when the row is wider than FIT of the stage.
        var px = stage.h * SIZE * fontScale
        var runs = rowRuns(texts, this, px)
        val gap = { p: Float -> p * 0.25f }
        // Row width is the sum of the run widths plus a gap of a quarter of the font size between
        // neighbours.
        var total = runs.sumOf { it.width.toDouble() }.toFloat() + gap(px) * (runs.size - 1)
        if (total > stage.w * FIT) {
            // Example: on a 1080-wide stage the limit is 869.4, so a 1000-wide row scales px by
            // 0.8694; the runs are then measured again at the new size.
            px *= stage.w * FIT / total
            runs = rowRuns(texts, this, px)
            total = runs.sumOf { it.width.toDouble() }.toFloat() + gap(px) * (runs.size - 1)
        }
        val xs = FloatArray(runs.size)
        // Start half the total width left of centre so the row is centred.
        var cx = stage.w / 2f - total / 2f
        for (j in runs.indices) { xs[j] = cx; cx += runs[j].width + gap(px) }
        // Baseline sits BASE (one 24th) of the stage height below the anchor.
        val r = Row(runs, xs, cy + stage.h * BASE)
        rows[i] = r
        return r
    }

    private fun capAt(t: Double): Int {
        // binary search for the last caption whose start has passed
        var lo = 0; var hi = caps.size - 1; var last = -1
        // Relies on `from` rising in line order. Returns -1 before the first caption, in the gap
        // before the next one, and after the last ends. Example: if the next caption starts at
        // 3000, `until` is 2837, so t = 2850 returns -1.
        while (lo <= hi) { val m = (lo + hi) ushr 1; if (from[m] <= t) { last = m; lo = m + 1 } else hi = m - 1 }
        return if (last >= 0 && t < until[last]) last else -1
    }

    private fun fade(i: Int, t: Double): Float {
        // Example: 110 ms after opening and far from the end, `inn` is 0.5 and `out` is 1, so
        // alpha is 0.5.
        val inn = ((t - from[i]) / FADE_IN_MS).toFloat().coerceIn(0f, 1f)
        val out = ((until[i] - t) / FADE_OUT_MS).toFloat().coerceIn(0f, 1f)
        return minOf(inn, out)
    }

    // A settled caption is keyed by its index and the count of words already
    // started; while it fades, a word is singing or the flowers are still
    // blooming, the key carries the time instead (MOVING).
    override fun frameKey(timeUs: Long): Long {
        // Key layout: the caption index sits at bit 42 and above, MOVING at bit 39, and the time
        // in quarter milliseconds is masked into the 39 bits below it, so the time never touches
        // MOVING.
        val t = timeUs / 1000.0
        val ci = capAt(t)
        // 397 is BLOOM2_AT_MS plus BLOOM_MS. Every time before the first word also counts as
        // blooming.
        val atStart = (t - start0) < 397.0   // flowers still blooming (BLOOM2_AT_MS + BLOOM_MS)
        // With no caption showing, the result is -1 after the last caption ends, a changing key
        // while the flowers can still bloom, and otherwise one shared constant for empty frames.
        if (ci < 0) return if (t > (until.lastOrNull() ?: 0.0)) -1L else if (atStart) MOVING or (Math.round(t * 4.0) and 0x7FFFFFFFFFL) else 1L shl 41
        val fadeStatic = fade(ci, t) >= 1f
        // A word is singing during the first SING_MS after it starts.
        val asing = caps[ci].any { t >= it.startMs && t < it.startMs + SING_MS }
        if (atStart || !fadeStatic || asing) return (ci.toLong() shl 42) or MOVING or (Math.round(t * 4.0) and 0x7FFFFFFFFFL)
        // Settled frames differ only by how many words have started, which is what changes their
        // alpha.
        var shown = 0L; for (w in caps[ci]) if (w.startMs <= t) shown++
        return (ci.toLong() shl 42) or shown
    }

    // Whether the captions sit behind a live person mask at this time.
    private fun live(timeUs: Long): Boolean =
        mask != null && mask.liveAt(timeUs) && lineBehind(timeUs / 1000.0)

    /** The line at time t (latest whose start has passed) wants to sit behind
     *  a live foreground. */
    private fun lineBehind(t: Double): Boolean {
        if (lines.isEmpty()) return false
        var lo = 0
        while (lo + 1 < from.size && from[lo + 1] <= t) lo++
        return lines.getOrNull(lo)?.behind == true
    }

    /**
     * The paper never changes with time, so every live frame shares one constant key. The key is
     * -1 when the mask is not live or after the last caption.
     */
    override fun behindKey(timeUs: Long): Long =
        if (live(timeUs) && frameKey(timeUs) != -1L) PAPER_KEY else -1L

    // ──────────── two-plane public API ────────────

    override fun draw(canvas: Canvas, timeUs: Long) {
        // Live frames composite the paper and then the front plane onto the same canvas.
        if (live(timeUs)) { drawBehind(canvas, timeUs); drawFront(canvas, timeUs); return }
        val t = timeUs / 1000.0
        // Past the last caption nothing is drawn, not even the flowers.
        if (t > (until.lastOrNull() ?: 0.0)) return
        paintWords(canvas, t, withPaper = false)
        paintFlowers(canvas, t)
    }

    override fun drawBehind(canvas: Canvas, timeUs: Long) {
        if (!live(timeUs)) return
        paintPaper(canvas)
    }

    override fun drawFront(canvas: Canvas, timeUs: Long) {
        // When not live the back plane stays empty, so the front takes the whole single-pass
        // frame.
        if (!live(timeUs)) { draw(canvas, timeUs); return }
        val t = timeUs / 1000.0
        if (t > (until.lastOrNull() ?: 0.0)) return
        paintWords(canvas, t, withPaper = true)
        paintFlowers(canvas, t)
    }

    // ──────────── painters ────────────

    // Reused draw Paint, one per thread.
    private val work = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    private fun paintWords(canvas: Canvas, t: Double, withPaper: Boolean) {
        val ci = capAt(t)
        if (ci < 0) return
        val row = row(ci)
        val fa = fade(ci, t)
        val rel = caps[ci]
        // `set` copies the run's font and size onto the shared paint for each word, replacing the
        // colour and shadow left by the previous word.
        val paint = work.get()!!
        // Colour order is the word's own colour, then the style colour, then navy over paper or
        // white elsewhere.
        val baseInk = style.textColor?.let { it } ?: if (withPaper) NAVY else Color.WHITE
        for (w in row.runs.indices) {
            paint.set(row.runs[w].paint)
            // Runs map one-to-one to the caption's words, so `w` also indexes `rel`. Example: 71
            // ms after a word starts, pop is 0.5 and pf is 0.32 + 0.68 × 0.5 = 0.66. Words not yet
            // started stay at 0.32.
            val pop = ((t - rel[w].startMs) / SING_MS).toFloat().coerceIn(0f, 1f)
            val pf = UNSUNG + (1f - UNSUNG) * pop
            val ink = rel[w].color?.let { it } ?: baseInk
            if (withPaper) {
                // Front: no airbrush over the paper.
                paint.color = Ink.alphaTint(ink, fa * pf)
                canvas.drawText(row.runs[w].text, row.x[w] * s, row.base * s, paint)
            } else {
                // Without paper: airbrush shadow + ink.
                paint.color = 0x00000000
                // The shadow pass uses a fully transparent fill, then the shadow is cleared and
                // the ink is drawn over it.
                paint.setShadowLayer(Ink.radiusForSigma(SHADOW_SIGMA * s), 0f, SHADOW_DY * s, Ink.alphaTint(SHADOW, fa * pf))
                canvas.drawText(row.runs[w].text, row.x[w] * s, row.base * s, paint)
                paint.clearShadowLayer()
                paint.color = Ink.alphaTint(ink, fa * pf)
                canvas.drawText(row.runs[w].text, row.x[w] * s, row.base * s, paint)
            }
        }
    }

    /**
     * Anchor for both blooms: the start of the first shown word, or 0 with no captions.
     */
    private val start0 = caps.firstOrNull()?.let { it.first().startMs.toDouble() } ?: 0.0
    /**
     * Each flower is baked the first time `paintFlowers` runs.
     */
    @Volatile private var sun: Bitmap? = null
    @Volatile private var daisy: Bitmap? = null
    private val flowerPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val paperPaint = Paint()

    /** easeOutCubic over BLOOM_MS with a slight overshoot midway; 1 once
     *  settled. */
    private fun bloomScale(dt: Double): Float {
        if (dt <= 0) return 0f
        // Example: dt = 115 gives x = 0.5 and ease = 0.875. The sway is 1.06 there, so the scale
        // is 0.9275. At x = 1 the sway returns to 1.
        val x = (dt / BLOOM_MS).coerceAtMost(1.0); val ease = 1.0 - (1.0 - x).let { it * it * it }
        val sway = 1.0 + 0.06 * sin(Math.PI * x)
        return sway.toFloat() * ease.toFloat()
    }

    private fun paintFlowers(canvas: Canvas, t: Double) {
        val sun = this.sun ?: flower(SUN).also { this.sun = it }
        val daisy = this.daisy ?: flower(DAISY).also { this.daisy = it }
        // The sun blooms at the anchor and the daisy 167 ms later. Positions are fractions of the
        // output size.
        drawFlower(canvas, sun, outW * SUN_X, outH * SUN_Y, bloomScale(t - start0 - BLOOM1_AT_MS))
        drawFlower(canvas, daisy, outW * DAISY_X, outH * DAISY_Y, bloomScale(t - start0 - BLOOM2_AT_MS))
    }

    private fun drawFlower(canvas: Canvas, bmp: Bitmap, cx: Float, cy: Float, sc: Float) {
        // Skips blooms that have not begun (scale 0) and ones too small to see.
        if (sc <= 0.01f) return
        val half = bmp.width / 2f
        // Flower bitmaps are square, so one half-side scales both axes around the centre.
        val sw = half * sc
        canvas.drawBitmap(bmp, null, RectF(cx - sw, cy - sw, cx + sw, cy + sw), flowerPaint)
    }

    /**
     * Lengths are pixels at 1920-tall output: `n` petals from start angle `off` in degrees, each
     * an oval from radius `r0` to `r1` and `w` wide. Highlight ovals use `h0`–`h1`, `hw` and
     * sideways offset `hdx`. `rim` and `disc` are centre radii.
     */
    private class FlowerSpec(
        val n: Int, val off: Float,
        val r0: Float, val r1: Float, val w: Float,
        val h0: Float, val h1: Float, val hw: Float, val hdx: Float,
        val rim: Float, val disc: Float,
        val dark: Int, val darkHi: Int, val bright: Int, val brightHi: Int,
        val rimColor: Int, val discColor: Int, val seedColor: Int,
    )

    /**
     * Angle in degrees. Example: the sun has 16 petals from 37.31°, so petal 1 sits at 59.81°.
     */
    private fun flowerAngle(spec: FlowerSpec, i: Int): Float = spec.off + i * 360f / spec.n

    /** Bake one flower to a bitmap. A soft under-shadow lifts it off the
     *  background. */
    private fun flower(f: FlowerSpec): Bitmap {
        // `k` scales the 1920-tall design to the output height, for example 0.5625 for 1080.
        val k = outH / 1920f
        val ext = FLOWER_SHADOW_PAD * k + f.r1 * k
        // Example: the daisy at 1920 tall gives (136 + 24) × 2 = 320 px square. The size is at
        // least 8.
        val dim = ((ext * 2f).toInt()).coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cpt = dim / 2f

        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Under-shadow of all petals (sigma 6, dy 2 at 1920-tall).
        val unionPath = Path()
        val rotM = Matrix()
        // Each petal is laid along +x from the centre, then rotated about it. All petals are
        // merged into one path so they cast a single under-shadow.
        for (i in 0 until f.n) {
            val petal = Path().apply {
                addOval(cpt + f.r0 * k, cpt - f.w * k / 2f,
                    cpt + f.r1 * k, cpt + f.w * k / 2f, Path.Direction.CW)
            }
            rotM.setRotate(flowerAngle(f, i), cpt, cpt)
            unionPath.addPath(petal, rotM)
        }
        p.color = Color.TRANSPARENT
        p.setShadowLayer(Ink.radiusForSigma(FLOWER_SHADOW_SIGMA * k), 0f,
            FLOWER_SHADOW_DY * k, FLOWER_SHADOW)
        cv.drawPath(unionPath, p)
        p.clearShadowLayer()

        for (i in 0 until f.n) {
            // Petals alternate dark and bright. With the daisy's odd count, petals 0 and 12 are
            // both dark and sit side by side.
            val alt = (i % 2 == 0)
            cv.save(); cv.rotate(flowerAngle(f, i), cpt, cpt)
            p.color = if (alt) f.dark else f.bright
            cv.drawOval(cpt + f.r0 * k, cpt - f.w * k / 2f, cpt + f.r1 * k, cpt + f.w * k / 2f, p)
            p.color = if (alt) f.darkHi else f.brightHi
            cv.drawOval(cpt + f.h0 * k, cpt + (f.hdx - f.hw / 2f) * k,
                cpt + f.h1 * k, cpt + (f.hdx + f.hw / 2f) * k, p)
            cv.restore()
        }
        // The rim is drawn first and the smaller disc over it, leaving a ring.
        p.color = f.rimColor; cv.drawCircle(cpt, cpt, f.rim * k, p)
        p.color = f.discColor; cv.drawCircle(cpt, cpt, f.disc * k, p)
        p.color = f.seedColor
        val rd = f.disc * k
        for (i in 0 until 9) {
            val a = i * 2.4f
            // Nine seeds on a spiral 2.4 radians apart. Their radius grows with the square root of
            // the index so they spread evenly, and the ninth lands at 0.66 of the disc radius.
            val r = rd * 0.66f * sqrt((i + 1) / 9f)
            cv.drawCircle(cpt + cos(a) * r, cpt + sin(a) * r, 3.8f * k, p)
        }
        return bmp
    }

    private fun paintPaper(canvas: Canvas) {
        // The shader is built on the first call. Its radius reaches the corners, for example about
        // 1101 for 1080×1920.
        if (paperPaint.shader == null) {
            val cxp = outW / 2f; val cyp = outH / 2f
            val rad = kotlin.math.hypot(cxp.toDouble(), cyp.toDouble()).toFloat()
            paperPaint.shader = RadialGradient(cxp, cyp, rad,
                intArrayOf(Color.rgb(236, 226, 210), Color.rgb(233, 223, 207), Color.rgb(218, 209, 194)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, outW.toFloat(), outH.toFloat(), paperPaint)
    }

    companion object {

        /**
         * Font size as a fraction of stage height, 90 px at 1920.
         */
        private const val SIZE = 0.046875f
        private const val FIT = 0.805f
        private const val BASE = 0.041666668f
        private const val UNSUNG = 0.32f
        private const val SHADOW = 0x55000000
        private const val SHADOW_SIGMA = 2f
        private const val SHADOW_DY = 1f
        val FRAUNCES = Family("\"LyricFraunces\", serif",
            FaceFile("fonts/LyricFraunces-Latin.ttf", 600, opsz = 9f..144f))
        private val NAVY = Color.rgb(46, 74, 122)
        private const val PAPER_KEY = 1L shl 50
        private const val MOVING = 1L shl 39
        private const val LEAD_MS = 100.0
        private const val SING_MS = 142.0
        private const val GAP_MS = 163.0
        private const val FADE_IN_MS = 220.0
        private const val FADE_OUT_MS = 196.0

        // ── Flowers ──

        private const val FLOWER_SHADOW_SIGMA = 6f      // under-shadow (sigma, dy),
        private const val FLOWER_SHADOW_DY = 2f         // px at 1920-tall, scaled by k
        private const val FLOWER_SHADOW_PAD = 24f       // px at 1920-tall, scaled by k
        private const val FLOWER_SHADOW = 0x59000000
        private const val BLOOM_MS = 230.0       // easeOutCubic bloom (~7f @ 30fps)
        private const val DAISY_X = 0.0815f; private const val DAISY_Y = 0.929f
        private const val SUN_X = 0.942f; private const val SUN_Y = 0.035f
        private const val BLOOM1_AT_MS = 0.0
        private const val BLOOM2_AT_MS = 167.0

        private val DAISY = FlowerSpec(
            13, 31.48f, 36.06f, 136f, 44.83f, 44.36f, 123.21f, 19.52f, 0f, 45.9f, 38.43f,
            -5298397, -3258299, -2084307, -1815222,
            -5666251, -866997, -534134)
        private val SUN = FlowerSpec(
            16, 37.31f, 21.83f, 121.81f, 41.52f, 22.15f, 107.51f, 26.86f, 0.88f, 40.82f, 33.88f,
            -4155614, -2115772, -605653, -538040,
            -12572395, -10798562, -7045267)

        /**
         * Non-Latin words take an Indic face at weight 700 without the computed size. Other words
         * use Fraunces 600 at `px`.
         */
        private fun rowRuns(texts: List<String>, look: MeadowLook, px: Float): List<Run> =
            texts.map { word ->
                val f = if (Script.nonLatin(word)) IndicFaces.font(word, 700) else
                    FontBook.font(FRAUNCES, 600, px = px)
                Run(word, f, px, look.s)
            }
    }
}
