package com.rentaro.render.captions.looksdata

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp

/**
 * The lyric wheel: the current caption fills left to right as its words are sung, while the
 * captions before and after it are drawn softer above and below.
 */
class ChorusLook(
    private val lines: List<ResolvedLine>,
    private val style: CaptionStyle,
    width: Int,
    height: Int,
) : FrameRenderer {

    @Volatile
    private var shade: Bitmap? = null

    private val stage = Stage(width, height)
    private val s = stage.s
    private val outW = width
    private val outH = height

    /** Style size scale, or 1 when it is not a positive finite number. */
    private val fontScale = style.sizeScale.takeIf { it.isFinite() && it > 0f } ?: 1f

    /** Vertical anchor of the current caption, from the style's yPercent. */
    private val cy = stage.h * style.yPercent / 100f

    /** Each line's shown words, or all of its words when none are shown. */
    private val caps: List<List<TWord>> = lines.map { l -> l.words.filter { !it.hidden }.ifEmpty { l.words } }
    /** Start time of each caption. */
    private val from = DoubleArray(caps.size) { caps[it].first().startMs.toDouble() }
    private val px = stage.h * SIZE * fontScale
    private val left = stage.w * LEFT
    /**
     * -1 is opaque white in ARGB.
     */
    private val sung = style.textColor ?: -1
    private val sheets = arrayOfNulls<Sheet>(caps.size)

    /** One reusable paint per thread. */
    private val work = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }
    private val shadePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Key layout: caption index from bit 40 up, MOVING at bit 39, and below it either the count of
     * started words or the time. Equal keys mean equal frames, and -1 means nothing is drawn.
     */
    override fun frameKey(timeUs: Long): Long {
        val t = timeUs / 1_000.0
        val i = capAt(t)
        if (i < 0) return -1L
        // While the caption settles in or a word is being sung, the key follows the time.
        val settling = i > 0 && t < from[i] - SCROLL_LEAD_MS + SETTLE_MS
        val sung = caps[i].any { t >= it.startMs && t < it.endMs }
        // Once settled and between words, the frame only changes when another word starts, so the
        // key is the count of started words.
        if (!settling && !sung) return (i.toLong() shl 40) or caps[i].count { it.startMs <= t }.toLong()
        // Time in quarter milliseconds, masked to 39 bits so it never reaches the MOVING bit. For
        // example, 1000.3 ms gives 4001.
        return (i.toLong() shl 40) or MOVING or (Math.round(t * 4.0) and 0x7FFFFFFFFFL)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1_000.0
        val k = capAt(t)
        if (k < 0) return
        paintShade(canvas)

        // Age counts from the scroll start, 70 ms before the caption's first word. It reaches
        // SETTLE_MS (raise = 1) 600 ms later.
        val age = (t - (from[k] - SCROLL_LEAD_MS)).toFloat()
        val raise = (age / SETTLE_MS.toFloat()).coerceIn(0f, 1f)
        // Damped spring rising to 1 while the caption settles in; the first caption starts settled.
        val spring = if (k != 0 && raise < 1f) {
            // The spring overshoots. At age 300 ms, exp(-2.94) ≈ 0.053 and cos(3.72) ≈ -0.84, so
            // the spring is about 1.04.
            if (age <= 0f) 0f else 1f - exp(-SPRING_DECAY * age) * cos(age * SPRING_FREQ)
        } else {
            1f
        }
        val enter = spring.coerceIn(0f, 1f)

        // The current caption rises from one caption height below its target row.
        val below = cy + stage.h * CURRENT_BASE +
            (if (k > 0) height(k - 1) else height(k)) * (1f - spring)
        val scCur = lerp(NEIGHBOUR, OTHER_BEFORE, enter)
        // The previous caption shrinks to neighbour size as the new one grows.
        val scPrev = lerp(OTHER_BEFORE, NEIGHBOUR, enter)
        // The previous caption sits one scaled caption height above the current one.
        val yCur = below - (if (k > 0) height(k - 1) else 0f) * scPrev
        if (k > 0) paintCaption(canvas, k - 1, yCur, t, OTHER, if (raise < 1f) lerp(1f, 1f, enter) else 1f, false, scPrev)
        paintCaption(canvas, k, below, t, 1f, 1f, true, scCur)
        val yNext = below + height(k) * scCur
        if (k + 1 < caps.size) paintCaption(canvas, k + 1, yNext, t, OTHER, OTHER_AFTER, false, NEIGHBOUR)
        if (k + 2 < caps.size) {
            paintCaption(canvas, k + 2, yNext + height(k + 1) * NEIGHBOUR, t, OTHER, 0.57f, false, NEIGHBOUR)
        }
        if (k > 1) {
            paintCaption(
                canvas, k - 2, yCur - height(k - 2) * NEIGHBOUR, t, OTHER,
                lerp(1f, BEFORE2, enter) * OTHER_BEFORE, false, NEIGHBOUR,
            )
        }
    }

    /** One caption; rows that fall outside the frame are skipped. */
    private fun paintCaption(
        canvas: Canvas, i: Int, firstBase: Float, t: Double,
        pad: Float, alpha: Float, current: Boolean, sc: Float = 1f,
    ) {
        // Captions at 1% alpha or less are not drawn at all.
        if (alpha <= 0.01f) return
        if (sc != 1f) {
            // Scale about the caption's left edge on its first baseline.
            canvas.save(); canvas.scale(sc, sc, left * s, s * firstBase)
            // The recursive call passes sc = 1 so it draws once inside the scaled canvas. The
            // restore must follow so later captions are not scaled.
            paintCaption(canvas, i, firstBase, t, pad, alpha, current, 1f)
            canvas.restore()
            return
        }
        val rows = sheet(i); val ws = caps[i]
        val p = work.get()!!
        for (wi in ws.indices) {
            val row = rows.row[wi]
            // Row r sits r × ROW_PITCH × px below the first baseline, converted to bitmap pixels
            // by s.
            val baseY = (firstBase + row * ROW_PITCH * px) * s
            // Rows are skipped when the baseline is more than one text size above the top, or two
            // below the stage bottom.
            if (baseY < -px * s || baseY > (stage.h + px * 2f) * s) continue
            val x = rows.x[wi] * s
            // The shared paint is reset from the run's paint for every word, so shadows and
            // shaders from the previous word do not carry over.
            p.set(rows.runs[wi].paint)
            if (!current) {
                // Other captions are drawn only as a soft shadow in the unsung colour.
                p.color = 0
                p.setShadowLayer(Ink.radiusForSigma(SOFT * s), 0f, 0f, Ink.alphaTint(UNSUNG, alpha * pad))
                canvas.drawText(rows.runs[wi].text, x, baseY, p)
                p.clearShadowLayer()
                continue
            }
            val w = ws[wi]
            val wt = w.color ?: sung
            val prog = when {
                t >= w.endMs -> 1f
                t <= w.startMs -> 0f
                else -> ((t - w.startMs) / minOf((w.endMs - w.startMs).toDouble(), WIPE_MAX_MS)).toFloat().coerceAtMost(1f)
            }
            // The unsung remainder is drawn underneath at 42% alpha.
            if (prog < 1f) { p.color = Ink.alphaTint(wt, UNSUNG_NOW_ALPHA); canvas.drawText(rows.runs[wi].text, x, baseY, p) }
            if (prog > 0f) {
                canvas.save()
                val right = x + rows.runs[wi].width * s * prog
                // The clip spans from one text size left of the word to the fill edge. Vertically
                // it runs from two text sizes above the baseline to one below.
                if (prog < 1f) canvas.clipRect(x - px * s, baseY - 2f * px * s, right, baseY + px * s)
                // A soft white glow under the filled part, then the fill with a soft leading edge.
                p.color = 0; p.setShadowLayer(Ink.radiusForSigma(GLOW * s), 0f, 0f, GLOW_INK)
                canvas.drawText(rows.runs[wi].text, x, baseY, p); p.clearShadowLayer()
                p.color = wt
                if (prog < 1f) {
                    val soft = rows.runs[wi].width * WIPE_SOFT * s
                    // The last 12% of the word's width fades to transparent, ending exactly at the
                    // clip edge.
                    p.shader = LinearGradient(right - soft, 0f, right, 0f, wt, Ink.alphaTint(wt, 0f), Shader.TileMode.CLAMP)
                }
                canvas.drawText(rows.runs[wi].text, x, baseY, p); p.shader = null
                canvas.restore()
            }
        }
    }

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    private fun paintShade(canvas: Canvas) {
        val bmp = shade ?: run {
            val w = 64
            val h = 128
            val px = IntArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // Darkest at the left edge, limited to a vertical band of the bitmap.
                    val v = (y + .5f) / h
                    // Horizontal falloff reaches zero at 78% of the bitmap width.
                    val horizontal = (1f - (x + .5f) / w / .78f).coerceIn(0f, 1f)
                    val vertical = when {
                        v < .47f -> 0f
                        v < .65f -> (v - .47f) / .18f
                        v < .89f -> 1f
                        else -> (1f - (v - .89f) / .13f).coerceIn(0f, 1f)
                    }
                    // Peak alpha is 106 of 255, where both the horizontal and vertical factors are
                    // 1.
                    val alpha = (horizontal * 106f * vertical).toInt()
                    px[y * w + x] = Color.argb(alpha, 0, 0, 0)
                }
            }
            // Draw with the bitmap made here even if another thread replaces the field.
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).also { shade = it }
        }
        // The shade covers one frame height, starting 70% of the stage height above cy.
        val top = ((cy - stage.h * 0.70f) * s).toInt()
        // The 64×128 bitmap is stretched to the full output width and one output height.
        canvas.drawBitmap(bmp, null, Rect(0, top, outW, outH + top), shadePaint)
    }

    private class Sheet(val runs: List<Run>, val row: IntArray, val x: FloatArray, val rows: Int)

    /**
     * Word runs of a caption laid out into rows, wrapped so the rows come out at similar widths.
     * Built once per caption.
     */
    private fun sheet(i: Int): Sheet = sheets[i] ?: run {
        val ws = caps[i]
        val runs = ws.map { runOf(it.text.trim().lowercase()) }
        /**
         * The space width is measured in the first word's font, including for later words in
         * another script.
         */
        val space = runs.firstOrNull()?.let { Run(" ", it.font, px, s).width } ?: 0f
        val row = IntArray(ws.size); val x = FloatArray(ws.size)
        var wrapped = 0; var line = 0f
        val total = runs.sumOf { it.width.toDouble() }.toFloat() + space * (ws.size - 1).coerceAtLeast(0)
        val maxW = stage.w - left * 2
        /**
         * Example: total 1500 and maxW 900 give ceil(1.67) = 2 rows, so wrap = 750 × 1.14 = 855.
         * The slack lets rows balance without spilling into an extra row.
         */
        val wrap = if (total <= maxW) Float.MAX_VALUE else total / ceil(total / maxW) * BALANCE
        for (wi in ws.indices) {
            val w = runs[wi].width
            // A row's first word never wraps, even when it alone is wider than the wrap width.
            if (wi > 0 && line + space + w > wrap) { wrapped++; line = 0f }
            x[wi] = left + line + (if (line > 0) space else 0f)
            line = x[wi] - left + w
            row[wi] = wrapped
        }
        Sheet(runs, row, x, wrapped + 1).also { sheets[i] = it }
    }

    /** Per-word script routing: non-Latin words use the Devanagari face, scaled by [DEVA_SCALE]. */
    private fun runOf(t: String): Run = if (Script.nonLatin(t)) {
        val deva = px * DEVA_SCALE
        Run(t, FontBook.font(LookFaces.POPPINS_700_DEVA, 700, px = deva), deva, s)
    } else {
        Run(t, FontBook.font(Fonts.INTER, 800, px = px), px, s)
    }

    /**
     * Height in stage units: rows × ROW_PITCH × px, plus a gap of CAP_GAP × px.
     */
    private fun height(i: Int) = sheet(i).rows * ROW_PITCH * px + CAP_GAP * px

    private fun capAt(t: Double): Int {
        var lo = 0; var hi = caps.size - 1; var k = -1
        // Binary search for the last caption whose scroll start (its first word minus 70 ms) is at
        // or before t. This needs starts in ascending order. Before the first one the result is
        // -1.
        while (lo <= hi) { val m = (lo + hi) ushr 1; if (from[m] - SCROLL_LEAD_MS <= t) { k = m; lo = m + 1 } else hi = m - 1 }
        // Nothing shows once the last caption has been over for 4 s.
        return if (k == caps.size - 1 && t > caps[k].last().endMs + 4_000.0) -1 else k
    }

    companion object {
        private const val BALANCE = 1.14f
        private const val BEFORE2 = 0.15f
        private const val CAP_GAP = 0.7083334f
        private const val CURRENT_BASE = 0.04375f
        private const val DEVA_SCALE = 1.0520834f
        private const val GLOW = 3.0f
        private const val LEFT = 0.07685185f
        /** Flag bit for keys that change every frame. */
        private const val MOVING = 1L shl 39
        private const val NEIGHBOUR = 0.953f
        private const val OTHER = 0.55f
        private const val OTHER_AFTER = 0.95f
        private const val OTHER_BEFORE = 1f
        private const val ROW_PITCH = 1.1666666f
        private const val SCROLL_LEAD_MS = 70.0
        private const val SETTLE_MS = 600.0
        private const val SIZE = 0.05f
        private const val SOFT = 1.5f
        private const val SPRING_DECAY = 0.00979f
        private const val SPRING_FREQ = 0.0124f
        private const val UNSUNG_NOW_ALPHA = 0.42f
        private const val WIPE_MAX_MS = 480.0
        private const val WIPE_SOFT = 0.12f

        /** Poppins Bold family. */
        val POPPINS_BOLD = Family("\"PoppinsBold\", sans-serif", FaceFile("fonts/looks/PoppinsBold-Latin.ttf", 700))

        private val UNSUNG = 0xFF969AA2.toInt()
        private val GLOW_INK = 0x6EFFFFFF.toInt()
    }
}
