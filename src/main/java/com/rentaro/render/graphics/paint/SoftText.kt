package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min

object SoftText {
    private val pools = ThreadLocal.withInitial { ShadowMath.Pool() }
    class Pic(val bmp: Bitmap, val k: Int, val left: Float, val top: Float, val lw: Int, val lh: Int)
    // Sized in layout pixels (one byte each in ALPHA_8), 16M in total.
    private val cache = object : android.util.LruCache<Long, Pic>(16 * 1024 * 1024) {
        override fun sizeOf(key: Long, value: Pic) = value.lw * value.lh
    }
    fun peek(key: Long): Pic? = cache.get(key)
    fun clear() = cache.evictAll()
    // Live counters: bitmaps built and the total time spent building them, in ns.
    val made = java.util.concurrent.atomic.AtomicLong()
    val madeNs = java.util.concurrent.atomic.AtomicLong()

    // FNV-style hash over the text and every paint setting that changes the rendered glyphs.
    fun keyOf(text: String, paint: Paint, strokeW: Float, sigma: Float): Long {
        var h = 1469598103934665603L
        fun mix(l: Long) { h = (h xor l) * 0x100000001b3L }
        mix(text.hashCode().toLong()); mix(paint.typeface?.let { System.identityHashCode(it) }?.toLong() ?: 0L)
        mix(Math.round(paint.textSize * 100f).toLong()); mix(Math.round(paint.letterSpacing * 1000f).toLong())
        mix(Math.round(paint.textScaleX * 1000f).toLong()); mix(Math.round(paint.textSkewX * 1000f).toLong())
        mix(if (paint.isFakeBoldText) 1L else 0L); mix((paint.fontFeatureSettings ?: "").hashCode().toLong())
        mix((paint.fontVariationSettings ?: "").hashCode().toLong()); mix(Math.round(strokeW * 100f).toLong()); mix(Math.round(sigma * 100f).toLong())
        return h
    }

    // Renders the text into a blurred ALPHA_8 bitmap at 1/k scale, memoized in the LRU cache.
    // Returns null when the bitmap would be too large.
    fun make(key: Long, text: String, paint: Paint, strokeW: Float, sigma: Float): Pic? {
        cache.get(key)?.let { return it }
        val __t0 = System.nanoTime()
        // Shader, mask filter and xfermode are cleared, the colour set to opaque white and the
        // alignment set to left, so the bitmap holds plain glyph coverage; the caller's paint is
        // left untouched.
        val pp = Paint(paint).apply {
            shader = null
            maskFilter = null
            xfermode = null
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.FILL
            textAlign = Paint.Align.LEFT
        }
        val o = Rect(); pp.getTextBounds(text, 0, text.length, o)
        val fm = pp.fontMetrics; val adv = pp.measureText(text)
        // Pad covers the blur spread (3·sigma) and the stroke width.
        val pad = (3f * sigma).let { kotlin.math.ceil(it).toInt() + 2 }.let {
            // e.g. sigma 4 and strokeW 1.5 give 12 + 2 + 2 = 16.
            it + kotlin.math.ceil(strokeW.toDouble()).toInt()
        }
        val l = min(o.left.toFloat(), 0f) - pad; val r = max(o.right.toFloat(), adv) + pad
        val t = min(o.top.toFloat(), fm.top) - pad; val b = max(o.bottom.toFloat(), fm.bottom) + pad
        // Downscale factor grows with sigma, clamped to 1..4.
        var sc = kotlin.math.floor(sigma / 2f).toInt().coerceIn(1, 4)
        val w = kotlin.math.ceil(((r - l) / sc).toDouble()).toInt().coerceAtLeast(1)
        val h = kotlin.math.ceil(((b - t) / sc).toDouble()).toInt().coerceAtLeast(1)
        // The product is taken in Long so large extents cannot overflow Int; past 400,000 pixels
        // nothing is drawn or cached and the caller gets null.
        if (w.toLong() * h > (4 * 100_000L)) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
        // Scale is applied before translate, so l and t stay in unscaled text units.
        val c = Canvas(bmp); c.scale(1f / sc, 1f / sc); c.translate(-l, -t)
        c.drawText(text, 0f, 0f, pp)
        if (strokeW > 0f) { pp.style = Paint.Style.STROKE; pp.strokeWidth = strokeW; c.drawText(text, 0f, 0f, pp) }
        // Blur in float space: bytes -> 0..1, gauss, back to bytes.
        val stride = bmp.rowBytes
        val px = ByteArray(stride * h)
        bmp.copyPixelsToBuffer(java.nio.ByteBuffer.wrap(px))
        val pool = pools.get()
        val area = w * h
        val fa = pool.get(0, area)
        // rowBytes can exceed w, so bytes are addressed by stride while the float buffer is packed
        // at w per row.
        for (y in 0 until h) { val s = y * stride; val fe = y * w; for (x in 0 until w) fa[fe + x] = ((px[s + x].toInt() and 0xFF) * (1f / 255f)) }
        // Sigma is divided by the scale so the blur is measured in bitmap pixels; under 0.2 the
        // blur is skipped.
        val sp = sigma / sc
        if (sp > 0.2f) ShadowMath.gauss(fa, pool.get(1, area), w, h, sp, pool)
        for (y in 0 until h) { val s = y * stride; val fe = y * w; for (x in 0 until w) px[s + x] = (((fa[fe + x]) * 255f + 0.5f).toInt().coerceIn(0, 255)).toByte() }
        bmp.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(px))
        bmp.prepareToDraw()
        val pic = Pic(bmp, sc, l, t, w, h)
        cache.put(key, pic)
        made.incrementAndGet(); madeNs.addAndGet(System.nanoTime() - __t0)
        return pic
    }
}
