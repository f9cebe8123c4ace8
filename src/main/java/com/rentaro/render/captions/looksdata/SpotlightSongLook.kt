/*
 * Draws timed word-by-word captions on Android canvases from a list of resolved lines and a
 * caption style. Caption start times, row hold times, word hold times and flash flags are fixed
 * once at construction. Each frame finds the caption showing, then the word last started, and
 * draws a large centred word plus a small row of all the caption's words. Layouts are built lazily
 * for one caption at a time. When the person mask is live for a line marked behind, the output is
 * split across two planes: the large word over a vignette behind, and the row and flash in front.
 * frameKey lets callers reuse identical static frames.
 */
package com.rentaro.render.captions.looksdata

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Word-by-word caption look: a small row of the caption's words with the spoken word in the accent
 * colour, plus the spoken word drawn huge across the middle of the screen. When the person mask is
 * live for a line marked as behind, the big word is drawn on the behind plane over a darkening
 * vignette and the row on the front plane.
 */
class SpotlightSongLook(
    private val lines: List<ResolvedLine>,
    private val style: CaptionStyle,
    width: Int,
    height: Int,
    private val mask: PersonMask?,
) : TwoPlaneRenderer {

    /**
     * Built lazily on the first vignette draw and shared by every thread afterwards; volatile so
     * other threads see it once it is stored.
     */
    @Volatile
    private var vignette: Bitmap? = null

    /**
     * Layout uses stage units, and every draw multiplies by s to reach output pixels.
     */
    private val stage = Stage(width, height)
    private val s = stage.s
    private val outW = width
    private val outH = height
    /**
     * A non-finite, zero or negative size scale falls back to 1.
     */
    private val fontScale = style.sizeScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    /**
     * Vertical anchor in stage units; the row baselines and the open big word's middle are offsets
     * from it.
     */
    private val cy = stage.h * style.yPercent / 100f

    /** Visible words per caption; a caption whose words are all hidden keeps them all. */
    private val caps: List<List<TWord>> = lines.map { line ->
        line.words.filter { !it.hidden }.ifEmpty { line.words }
    }

    private val red = style.accentColor ?: RED

    /**
     * Reading first() here and last() in init needs every caption to have at least one word; an
     * empty caption throws NoSuchElementException during construction.
     */
    private val from = DoubleArray(caps.size) { caps[it].first().startMs.toDouble() }
    /**
     * rowUntil is when the caption's row stops showing, and wordUntil is when its big word stops
     * showing.
     */
    private val rowUntil = DoubleArray(caps.size)
    private val wordUntil = DoubleArray(caps.size)
    private val flash = BooleanArray(caps.size)

    /**
     * Example: a caption ends at 5000 and the next starts at 6500. The 1500 ms gap is more than
     * 170 + 660, so the row clears at 6330 and the big word at min(6500, 5660) = 5660. The last
     * caption treats its end plus 4000 as its next start.
     */
    init {
        for (i in caps.indices) {
            val end = caps[i].last().endMs
            val next = if (i + 1 < caps.size) from[i + 1] else end + 4000.0
            // A long gap clears the row shortly before the next caption starts.
            rowUntil[i] = if (next - end > ROW_GAP_MS + WORD_HOLD_MS) next - ROW_GAP_MS else next
            wordUntil[i] = minOf(next, end + WORD_HOLD_MS)
            // The first caption and any caption after a long pause open with a white flash.
            flash[i] = i == 0 || from[i] - caps[i - 1].last().endMs >= PAUSE_MS
        }
    }

    /** Layout cache; only the most recently laid caption is kept. */
    private val laid = arrayOfNulls<Laid>(caps.size)
    /**
     * Index of the caption whose layout is cached, or -1 before the first layout; changed only
     * inside the lock in lay.
     */
    private var lastLaid = -1

    /**
     * One working paint per thread, so concurrent draws never share colour or stroke state.
     */
    private val work: ThreadLocal<Paint> =
        ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }
    private val softPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val vignettePaints = ThreadLocal.withInitial { Paint(Paint.FILTER_BITMAP_FLAG) }
    private val vignettePaint: Paint get() = vignettePaints.get()!!

    /** The caption showing at [t] ms, or -1. */
    private fun capAt(t: Double): Int {
        // Binary search over the sorted start times for the last caption that has started.
        // Example: with starts 0, 2000 and 5000, t = 3000 finds caption 1.
        var lo = 0
        var hi = caps.size - 1
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (from[mid] <= t) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        // A caption that has started is still hidden once t reaches its rowUntil, so gaps between
        // captions show nothing.
        return if (found >= 0 && t < rowUntil[found]) found else -1
    }

    /** Index of the last word that has started by [t]. */
    private fun spoken(ws: List<TWord>, t: Double): Int {
        // Starts at 0, so a time before the first word still selects word 0; in practice capAt
        // only returns captions whose first word has started.
        var k = 0
        for (i in ws.indices) {
            if (ws[i].startMs > t) break
            k = i
        }
        return k
    }

    private fun bigRun(text: String, px: Float): Run {
        // Non-Latin text gets the Devanagari face and Latin text gets Anton, for both the probe
        // and the final size.
        val font = if (Script.nonLatin(text)) {
            FontBook.font(StackLook.TEKO_DEVA, 600, px = px)
        } else {
            FontBook.font(Fonts.ANTON, 400, px = px)
        }
        return Run(text, font, px, s)
    }

    /** Vertical centre of the capital height, measured on an "H" in the latin face. */
    private fun capMiddle(r: Run): Float {
        // Non-Latin runs are measured on an "H" in the Latin face at the same size, so both
        // scripts share one reference cap height.
        val bounds = Rect()
        val paint = if (Script.nonLatin(r.text)) {
            Run("H", FontBook.font(Fonts.ANTON, 400, px = r.px), r.px, s).paint
        } else {
            r.paint
        }
        paint.getTextBounds("H", 0, 1, bounds)
        // getTextBounds gives pixels with the top above the baseline as a negative value, so
        // dividing by s gives the cap middle in stage units. The non-Latin term makes this value
        // larger, which places that text's baseline higher.
        return (bounds.top + bounds.bottom) / 2f / s +
            if (Script.nonLatin(r.text)) r.px * DEVA_RAISE else 0f
    }

    private fun big(text: String, fit: Float, max: Float, middle: Float, dress: Int): Big {
        // Measures the word at 100 px, then scales linearly to fill fit of the stage width.
        // Example: a probe width of 400 on a 1000-wide stage with fit 0.892 gives 223 px, unless
        // max is smaller.
        val probe = bigRun(text, 100f)
        val run = bigRun(text, minOf(max, fit * 100f * stage.w / probe.width))
        // The run is centred horizontally, and the baseline is set so the cap middle lands on the
        // target middle.
        return Big(run, stage.w / 2f - run.width / 2f, middle - capMiddle(run), dress, middle)
    }

    private fun lay(i: Int): Laid {
        // Returns the cached layout when this caption was also the last one laid.
        laid[i]?.let { return it }
        val ws = caps[i]
        val texts = ws.map { Script.upper(it.text.trim()) }
        // Row size starts as a fraction of stage height times the style scale.
        var px = stage.h * ROW_PX * fontScale

        fun runs(px: Float): List<Run> = texts.map { text ->
            val font = if (Script.nonLatin(text)) {
                IndicFaces.font(text, 800)
            } else {
                FontBook.font(Fonts.MONTSERRAT, 800, px = px)
            }
            Run(
                text, font, px, s,
                if (Script.nonLatin(text)) 0f else ROW_TRACK,
                if (Script.nonLatin(text)) IndicFaces.metricsFor(text) else null,
            )
        }

        val gap = { p: Float -> p * ROW_GAP_EM }
        var rowRuns = runs(px)
        var total = rowRuns.sumOf { it.width.toDouble() }.toFloat() + gap(px) * (rowRuns.size - 1)
        // Shrink the row to fit the stage width.
        if (total > stage.w * ROW_FIT) {
            // Scaling px also scales the gap. Example: a total of 1200 on a 1000-wide stage with
            // ROW_FIT 0.86 scales px by 860/1200, and the runs are rebuilt at the new size.
            px = px * ROW_FIT * stage.w / total
            rowRuns = runs(px)
            total = rowRuns.sumOf { it.width.toDouble() }.toFloat() + gap(px) * (rowRuns.size - 1)
        }
        val xs = FloatArray(rowRuns.size)
        // Words are laid left to right from a start point chosen so the row is centred.
        var x = stage.w / 2f - total / 2f
        for (k in rowRuns.indices) {
            xs[k] = x
            x += rowRuns[k].width + gap(px)
        }
        val row = Row(
            rowRuns, xs,
            cy + stage.h * ROW_BASE_OPEN,
            cy + stage.h * ROW_BASE_LIVE,
            rowRuns.map { SoftCopy.of(it, s * ROW_SHADOW_SIGMA) },
        )
        // Each word gets two big layouts: open, sized with a cap and placed relative to cy, and
        // live, sized only by width at a fixed height fraction.
        val open = arrayOfNulls<Big>(ws.size)
        val live = arrayOfNulls<Big>(ws.size)
        // Starts at -1 for every caption, so the first word takes its hashed dress, and each later
        // word differs from the one before it.
        var dress = -1
        for (k in ws.indices) {
            dress = dressOf(ws[k], dress)
            open[k] = big(texts[k], BIG_FIT_OPEN, fontScale * (stage.h * BIG_MAX_OPEN), stage.h * BIG_MIDDLE_OPEN + cy, dress)
            live[k] = big(texts[k], BIG_FIT_LIVE, Float.MAX_VALUE, stage.h * BIG_MIDDLE_LIVE, dress)
        }
        // Frees the previous caption's layout before storing this one, so at most one layout is
        // cached.
        return synchronized(laid) {
            val last = lastLaid
            if (last >= 0 && last < laid.size && last != i) {
                laid[last] = null
            }
            lastLaid = i
            Laid(row, open, live).also { laid[i] = it }
        }
    }

    /** Dress picked from the word id, never the same as the previous word's. */
    private fun dressOf(w: TWord, prev: Int): Int {
        // The id is salted with 81, so the dress depends only on the word id and the previous
        // dress.
        val h = idHash(w.id, 81)
        // The top two bits of the hash give a dress from 0 to 3: white, accent, grey or outline.
        val d = h ushr 30
        if (d != prev) return d
        // Adds 1 to 3 so the result differs from prev. Example: prev 2, d 2 and a middle-bits
        // value of 1 give (2 + 1 + 1) % 4 = 0.
        return (prev + 1 + ((h ushr 8) and 0xFFFF) % 3) % 4
    }

    /** FNV-1a over the id, followed by an integer finaliser. */
    private fun idHash(id: String, salt: Int): Int {
        var h = salt xor 0x811c9dc5.toInt()
        for (c in id) {
            h = (h xor c.code) * 16777619
        }
        var m = (h xor (h ushr 15)) * 739982445
        m = (m xor (m ushr 12)) * 695872825
        return m xor (m ushr 15)
    }

    /**
     * Frames with the same key draw the same. Animated frames (pop, flash, dim transition) carry
     * the [MOVING] bit and a quarter-millisecond time stamp.
     */
    override fun frameKey(timeUs: Long): Long {
        // Microseconds become fractional milliseconds, the unit of the word times.
        val t = timeUs / 1000.0
        val c = capAt(t)
        if (c < 0) return -1L
        val ws = caps[c]
        val k = spoken(ws, t)
        // A frame counts as moving during the pop decay, during the opening flash, or while the
        // vignette strength is strictly between its ends.
        val moving = t - ws[k].startMs < POP_MS ||
            (flash[c] && t - from[c] < FLASH_MS) ||
            dimming(c, t).let { 0.001f <= it && it <= 0.999f }
        if (moving) {
            // The stamp counts quarter milliseconds and is masked to bits below MOVING, and the
            // caption index sits at bit 40, so moving keys differ every quarter millisecond.
            return (c.toLong() shl 40) or MOVING or (Math.round(t * 4.0) and 0x7fffffffffL)
        }
        // The dim flag is set when vignette strength is below 0.5, so a dip and a recovery leave
        // the static key unchanged on either side of that point.
        val wordOn = if (t < wordUntil[c]) 1L else 0L
        val dimmed = if (dimming(c, t) < 0.5f) 1L else 0L
        val liveOn = if (live(timeUs)) 1L else 0L
        // Static frames differ only by the spoken word (from bit 1), whether the big word is still
        // held (bit 0), the dim state (bit 20) and whether the person mask is live (bit 21).
        return (c.toLong() shl 40) or (k.toLong() shl 1) or wordOn or (dimmed shl 20) or (liveOn shl 21)
    }

    private fun live(timeUs: Long): Boolean {
        val mask = mask ?: return false
        // Both must hold: the mask reports live at this time, and the current line is marked
        // behind.
        return mask.liveAt(timeUs) && lineBehind(timeUs / 1000.0)
    }

    private fun lineBehind(t: Double): Boolean {
        if (lines.isEmpty()) return false
        // Picks the last caption whose start has passed, even after its row has cleared; captions
        // map one to one onto lines.
        var i = 0
        while (i + 1 < from.size && from[i + 1] <= t) {
            i++
        }
        return lines.getOrNull(i)?.behind == true
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        // A live frame draws both planes onto one canvas; otherwise everything goes to the single
        // open layout.
        if (live(timeUs)) {
            drawBehind(canvas, timeUs)
            drawFront(canvas, timeUs)
            return
        }
        val t = timeUs / 1000.0
        val c = capAt(t)
        if (c < 0) return
        val laid = lay(c)
        val k = spoken(caps[c], t)
        // The big word shows until wordUntil, while the row stays until rowUntil.
        if (t < wordUntil[c]) {
            paintBig(canvas, laid.open[k]!!, t - caps[c][k].startMs)
        }
        paintRow(canvas, laid.row, laid.row.baseOpen, k)
        paintFlash(canvas, c, t)
    }

    override fun drawBehind(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val c = capAt(t)
        // The behind plane stays empty unless the mask is live for a behind line.
        if (c < 0 || !live(timeUs)) return
        val dim = dimming(c, t)
        // A strength of 0.002 or less skips the vignette bitmap draw.
        if (dim > 0.002f) {
            paintVignette(canvas, dim)
        }
        val laid = lay(c)
        val k = spoken(caps[c], t)
        if (t < wordUntil[c]) {
            paintBig(canvas, laid.live[k]!!, t - caps[c][k].startMs)
        }
    }

    override fun drawFront(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val c = capAt(t)
        if (c < 0) return
        // When not live, the front plane carries the whole frame, so a two-plane caller still
        // shows captions.
        if (!live(timeUs)) {
            draw(canvas, timeUs)
            return
        }
        val laid = lay(c)
        // The live row uses the baseline near cy, while the big word sits behind at its own fixed
        // height.
        paintRow(canvas, laid.row, laid.row.baseLive, spoken(caps[c], t))
        paintFlash(canvas, c, t)
    }

    private fun paintBig(canvas: Canvas, b: Big, since: Double) {
        // Pop: starts slightly enlarged and decays back to full size.
        val pop = (exp(-since.coerceAtLeast(0.0) / POP_TAU_MS) * POP + 1.0).toFloat()
        val paint = work.get()!!
        paint.set(b.run.paint)
        // Scaling pivots on the word's horizontal centre and cap middle, so the word grows in
        // place.
        val pivotX = (b.x + b.run.width / 2f) * s
        val pivotY = b.middle * s
        canvas.save()
        if (pop != 1f) {
            canvas.scale(pop, pop, pivotX, pivotY)
        }
        val x = b.x * s
        val y = b.base * s
        paint.style = Paint.Style.FILL
        if (b.dress != OUTLINE) {
            // The blurred copy is built on first use and kept on the Big; outline dresses draw no
            // shadow.
            val soft = b.soft ?: SoftCopy.of(b.run, s * SHADOW_SIGMA).also { b.soft = it }
            soft.draw(canvas, x, y, 0f, s * SHADOW_DY, SHADOW, softPaint)
        }
        when (b.dress) {
            WHITE -> {
                paint.color = style.textColor ?: Color.WHITE
                canvas.drawText(b.run.text, x, y, paint)
            }
            RED_DRESS -> {
                paint.color = red
                canvas.drawText(b.run.text, x, y, paint)
            }
            GREY -> {
                paint.color = GREY_INK
                canvas.drawText(b.run.text, x, y, paint)
            }
            else -> {
                // Outline draws only the stroke in the text colour. Fill is restored afterwards
                // because this paint is reused for the next run.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = s * OUTLINE_W
                paint.strokeJoin = Paint.Join.MITER
                paint.color = style.textColor ?: Color.WHITE
                canvas.drawText(b.run.text, x, y, paint)
                paint.style = Paint.Style.FILL
            }
        }
        canvas.restore()
    }

    private fun paintRow(canvas: Canvas, r: Row, base: Float, k: Int) {
        val paint = work.get()!!
        for (i in r.runs.indices) {
            val run = r.runs[i]
            paint.set(run.paint)
            val x = (r.x[i] + run.lsShift + run.edgeDx) * s
            // Spoken word in the accent colour, earlier words in the text colour, later words in
            // the faint to-come grey.
            val color = when {
                i == k -> red
                i < k -> style.textColor ?: Color.WHITE
                else -> TO_COME
            }
            // Shadow alpha follows the word colour's alpha, so dim upcoming words get fainter
            // shadows.
            r.soft[i].draw(
                canvas, x, base * s, 0f, s * ROW_SHADOW_DY,
                Ink.alphaTint(ROW_SHADOW, Color.alpha(color) / 255f), softPaint,
            )
            paint.color = color
            canvas.drawText(run.text, x, s * base, paint)
        }
    }

    private fun paintFlash(canvas: Canvas, i: Int, t: Double) {
        if (!flash[i]) return
        val d = t - from[i]
        // The white overlay fades linearly from 0.85 to 0 over the first 70 ms of the caption.
        // Example: at 35 ms the alpha is 0.425.
        if (d >= 0.0 && d < FLASH_MS) {
            canvas.drawColor(Ink.alphaTint(Color.WHITE, ((1.0 - d / FLASH_MS) * FLASH_PEAK).toFloat()))
        }
    }

    /** Vignette strength: full, easing down before the next caption, then back up as it lands. */
    private fun dimming(i: Int, t: Double): Float {
        // The last caption has no next caption, so it stays at full strength.
        if (i + 1 >= caps.size) return 1f
        val next = from[i + 1]
        val downFrom = next - DIM_DOWN_FROM
        val lowAt = next - DIM_LOW_AT
        val upTo = next - DIM_UP_TO
        if (t < downFrom) return 1f
        // Cosine ease from 1 down to 0 between 350 and 165 ms before the next caption. At 257.5 ms
        // before, the strength is 0.5.
        if (t < lowAt) {
            return ((1.0 + cos((t - downFrom) * PI / (lowAt - downFrom))) * 0.5).toFloat()
        }
        if (t < upTo) {
            // u runs from 1 to 0 between 165 and 100 ms before, so 1 - u³ rises quickly at first
            // and then settles at 1.
            val u = 1f - ((t - lowAt) / (upTo - lowAt)).toFloat()
            return 1f - u * u * u
        }
        return 1f
    }

    private fun paintVignette(canvas: Canvas, dim: Float) {
        val bitmap = vignette ?: run {
            // Small radial red-tinted darkening, stretched over the whole output.
            val pixels = IntArray(72 * 128)
            for (y in 0 until 128) {
                for (x in 0 until 72) {
                    // dx and dy are distances from a centre point, normalised on each axis, so
                    // alpha grows with elliptical distance from that point.
                    val dx = ((x + 0.5f) / 72f - 0.5f) / 0.5f
                    val dy = ((y + 0.5f) / 128f - 0.396f) / 0.6f
                    // Alpha rises linearly with that distance and is clamped at fully opaque.
                    val a = (sqrt(dx * dx + dy * dy) * 41f + 94f).coerceAtMost(255f) / 255f
                    // Colour is divided by alpha, so colour times alpha stays about constant until
                    // the 255 clamp applies.
                    val r = (51f / a).toInt().coerceAtMost(255)
                    val gb = (9f / a).toInt()
                    pixels[y * 72 + x] = Color.argb((a * 255f).toInt(), r, gb.coerceAtMost(255), gb.coerceAtMost(255))
                }
            }
            Bitmap.createBitmap(pixels, 72, 128, Bitmap.Config.ARGB_8888).also { vignette = it }
        }
        // Strength is applied as a paint alpha clamped to 0..255; the bitmap keeps its own
        // per-pixel alpha.
        vignettePaint.alpha = (dim * 255f).toInt().coerceIn(0, 255)
        canvas.drawBitmap(bitmap, null, Rect(0, 0, outW, outH), vignettePaint)
    }

    private class Big(
        val run: Run,
        val x: Float,
        val base: Float,
        val dress: Int,
        val middle: Float,
    ) {
        /**
         * Lazily filled shadow copy for this word, reused across frames while the layout stays
         * cached.
         */
        var soft: SoftCopy? = null
    }

    /**
     * One row plus open and live big words indexed by word position in the caption.
     */
    private class Laid(val row: Row, val open: Array<Big?>, val live: Array<Big?>)

    /**
     * Run positions and shadows line up by index, and the two baselines are for the non-live and
     * live layouts.
     */
    private class Row(
        val runs: List<Run>,
        val x: FloatArray,
        val baseOpen: Float,
        val baseLive: Float,
        val soft: List<SoftCopy>,
    )

    companion object {
        /**
         * Fractions of stage width (fit), stage height (max, middle and row values), or
         * milliseconds (MS names).
         */
        private const val BIG_FIT_LIVE = 0.985f
        private const val BIG_FIT_OPEN = 0.892f
        private const val BIG_MAX_OPEN = 0.2224f
        private const val BIG_MIDDLE_LIVE = 0.2464f
        private const val BIG_MIDDLE_OPEN = -0.035f
        private const val DEVA_RAISE = 0.1821f
        private const val DIM_DOWN_FROM = 350.0
        private const val DIM_LOW_AT = 165.0
        private const val DIM_UP_TO = 100.0
        private const val FLASH_MS = 70.0
        private const val FLASH_PEAK = 0.85
        /**
         * Dress codes: WHITE, RED_DRESS, GREY and OUTLINE are exactly the values 0 to 3 that
         * dressOf can return.
         */
        private const val GREY = 2
        private const val MOVING = 549755813888L
        private const val OUTLINE = 3
        private const val OUTLINE_W = 1.5f
        private const val PAUSE_MS = 1500.0
        private const val POP = 0.06
        private const val POP_MS = 250.0
        private const val POP_TAU_MS = 43.0
        private const val RED = -53971
        private const val RED_DRESS = 1
        private const val ROW_BASE_LIVE = 0.0083f
        private const val ROW_BASE_OPEN = 0.0878f
        private const val ROW_FIT = 0.86f
        private const val ROW_GAP_EM = 0.3f
        private const val ROW_GAP_MS = 170.0
        private const val ROW_PX = 0.02734f
        private const val ROW_SHADOW = 1711276032
        private const val ROW_SHADOW_DY = 1.0f
        private const val ROW_SHADOW_SIGMA = 2.0f
        private const val ROW_TRACK = 0.07f
        private const val SHADOW = 1493172224
        private const val SHADOW_DY = 2.0f
        private const val SHADOW_SIGMA = 4.0f
        private const val WHITE = 0
        private const val WORD_HOLD_MS = 660.0
        private val GREY_INK = Color.argb(158, 173, 173, 173)
        private val TO_COME = Color.argb(148, 222, 222, 222)
    }
}
