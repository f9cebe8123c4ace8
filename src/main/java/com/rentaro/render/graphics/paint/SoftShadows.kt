package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Blurred drop shadows computed on the CPU: the element's silhouette is painted at a reduced
 * scale, blurred through [ShadowMath] and composited into a cached bitmap.
 */
object SoftShadows {

    class Shadow(val dx: Float, val dy: Float, val sigma: Float, val color: Int)

    /**
     * A rasterized, blurred shadow picture. [k] is the integer downscale factor (1/k) the
     * silhouette was painted at. [tint] is non-null when every shadow layer shares the same
     * rgb: [bmp] is then an ALPHA_8 coverage bitmap to be tinted at draw time. null =
     * mixed colors: [bmp] is premultiplied ARGB_8888, drawn untinted.
     */
    /** [lw]/[lh] hold the bitmap's dimensions so cache sizing doesn't have to query the bitmap. */
    class Pic(val bmp: Bitmap, val k: Int, val lw: Int, val lh: Int, val tint: Int?)

    // 24 MB, measured in bitmap bytes: 1 per pixel for tinted pictures, 4 otherwise.
    private val cache = object : LruCache<Long, Pic>(24 * 1024 * 1024) {
        override fun sizeOf(key: Long, value: Pic) =
            value.lw * value.lh * if (value.tint != null) 1 else 4
    }

    fun peek(key: Long): Pic? = cache.get(key)
    fun clear() = cache.evictAll()

    /** Keys that [get] has made a picture for; only the newest 4096 are kept. */
    private val madeKeys = Collections.synchronizedSet(Collections.newSetFromMap(
        object : LinkedHashMap<Long, Boolean>() {
            // Eviction follows insertion order, and adding an existing key again does not make it
            // newer.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Boolean>) = size > 4096
        }))
    /**
     * Stays true after the LRU cache has evicted the picture, for as long as the key is among the
     * newest 4096.
     */
    fun wasMade(key: Long) = key in madeKeys

    // Instrumentation: count of made pictures and time spent making, painting and blurring.
    val made = AtomicLong(); val madeNs = AtomicLong(); val paintNs = AtomicLong(); val mathNs = AtomicLong()

    /** Downscale factor: heavy blur tolerates more down-res, light blur needs full res.
     * Derived from the smallest positive sigma and capped at 4. */
    fun scaleFor(shadows: List<Shadow>): Int {
        // Zero or negative sigmas don't count, and with no positive sigma the scale is 1. Sigma 9
        // gives 4, sigma 3 gives 1, sigma 20 is capped to 4.
        val minSigma = shadows.filter { it.sigma > 0f }.minOfOrNull { it.sigma }
            ?: return 1
        return floor(minSigma / 2f).toInt().coerceIn(1, 4)
    }

    private const val TARGET_PX = 250_000L  // silhouette pixels the downscale loop aims for
    private const val MAX_PX = 400_000L     // above this no picture is made
    private const val MAX_K = 8             // bounds the blur steps together with the downscale factor

    /** Cached (or freshly made) blurred picture for [key]. [paint] draws the element's
     * silhouette in a [w] x [h] frame. null = the raster still exceeds MAX_PX after downscaling. */
    fun get(key: Long, w: Int, h: Int, shadows: List<Shadow>, paint: (Canvas) -> Unit): Pic? {
        cache.get(key)?.let { return it }
        val t0 = System.nanoTime()
        var k = scaleFor(shadows).toFloat()
        var lw = ceil(w / k).toInt().coerceAtLeast(1)
        var lh = ceil(h / k).toInt().coerceAtLeast(1)
        // Oversize: raise k (up to 4) until the raster fits the target.
        while (lw.toLong() * lh > TARGET_PX && k < 4) {
            k++; lw = ceil(w / k).toInt().coerceAtLeast(1); lh = ceil(h / k).toInt().coerceAtLeast(1)
        }
        // A 3000 x 3000 frame is still 750 x 750 = 562,500 px at k 4, so it gets no picture.
        if (lw.toLong() * lh > MAX_PX) return null
        val p = make(lw, lh, k.toInt(), shadows, paint)
        cache.put(key, p); madeKeys.add(key); made.incrementAndGet(); madeNs.addAndGet(System.nanoTime() - t0)
        return p
    }

    private fun make(lw: Int, lh: Int, k: Int, shadows: List<Shadow>, paint: (Canvas) -> Unit): Pic {
        val n = lw * lh
        // 1) Silhouette: the element painted at 1/k scale.
        // 2) Silhouette alpha into a float field.
        val t0 = System.nanoTime()
        val bmp = Bitmap.createBitmap(lw, lh, Bitmap.Config.ALPHA_8)
        val canvas = Canvas(bmp)
        // The paint lambda draws at full size, so scaling the canvas by 1/k fits its output onto
        // the lw x lh bitmap.
        canvas.scale(1f / k, 1f / k)            // `paint` draws full-size pixels; the picture is smaller
        paint(canvas)
        // rowBytes can exceed lw, so rows are read at this stride and not packed.
        val stride = bmp.rowBytes
        val backing = ByteArray(stride * lh)
        bmp.copyPixelsToBuffer(ByteBuffer.wrap(backing))
        bmp.recycle()
        paintNs.addAndGet(System.nanoTime() - t0)
        val pool = pools.get()!!
        val silh = pool.get(0, n)
        for (y in 0 until lh) {
            val src = y * stride
            val row = y * lw
            for (x in 0 until lw) silh[row + x] = (backing[src + x].toInt() and 0xFF) * (1f / 255f)
        }
        // Same rgb for all shadows -> alpha-only accumulation plus a tint; otherwise per-channel.
        val rgb = shadows.first().color and 0xFFFFFF
        val uniform = shadows.all { it.color and 0xFFFFFF == rgb }
        // 3) Accumulate shadows in order: out = c*a + out*(1-a).
        val accA = pool.get(1, n).also { it.fill(0f, 0, n) }
        val accR = if (uniform) null else pool.get(2, n).also { it.fill(0f, 0, n) }
        val accG = if (uniform) null else pool.get(3, n).also { it.fill(0f, 0, n) }
        val accB = if (uniform) null else pool.get(4, n).also { it.fill(0f, 0, n) }
        val src = pool.get(5, n); silh.copyInto(src, 0, 0, n)
        val tgt = pool.get(6, n)
        val tMath = System.nanoTime()
        for (sh in shadows) {
            // Blur radius and offsets scale by 1/k with the downscaled raster.
            val steps = floor(sh.sigma / (2f * k)).toInt().coerceIn(1, maxOf(1, MAX_K / k))
            val sigK = sh.sigma / k
            ShadowMath.shadowOf(src, tgt, lw, lh, steps, sh.dx / k, sh.dy / k, sigK, pool)
            // ushr keeps alpha in 0..255 even when the color int is negative.
            val a = (sh.color ushr 24) / 255f
            if (accR != null && accG != null && accB != null) {
                val sr = ((sh.color shr 16) and 0xFF) / 255f
                val sg = ((sh.color shr 8) and 0xFF) / 255f
                val sb = (sh.color and 0xFF) / 255f
                for (i in 0 until n) {
                    val ta = tgt[i] * a
                    // Each new shadow only fills coverage the earlier ones left, so earlier
                    // shadows stay on top. Colors stay premultiplied. With accA 0.5 and ta 0.4, f
                    // is 0.2 and accA becomes 0.7.
                    if (ta <= 0f) continue
                    val f = ta * (1f - accA[i]); accR[i] += sr * f; accG[i] += sg * f; accB[i] += sb * f; accA[i] += f
                }
            } else {
                for (i in 0 until n) {
                    val ta = tgt[i] * a; if (ta > 0f) accA[i] += ta * (1f - accA[i])
                }
            }
            // The next shadow is cast from the element plus every shadow accumulated so far, not
            // from the bare silhouette.
            for (i in 0 until n) src[i] = silh[i] + accA[i] * (1f - silh[i])    // backdrop for the next shadow
        }
        mathNs.addAndGet(System.nanoTime() - tMath)
        val out: Bitmap
        if (accR != null && accG != null && accB != null) {
            // 4) Pack premultiplied ARGB_8888.
            out = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888)
            val st = out.rowBytes; val ob = pool.bytes(st * lh)
            for (y in 0 until lh) for (x in 0 until lw) {
                // Bytes are written in R, G, B, A memory order, which is how copyPixelsFromBuffer
                // reads ARGB_8888.
                val i = y * lw + x; val o = y * st + x * 4
                ob[o] = toClampedByte(accR[i]); ob[o + 1] = toClampedByte(accG[i])
                ob[o + 2] = toClampedByte(accB[i]); ob[o + 3] = toClampedByte(accA[i])
            }
            out.copyPixelsFromBuffer(ByteBuffer.wrap(ob, 0, st * lh))
        } else {
            out = Bitmap.createBitmap(lw, lh, Bitmap.Config.ALPHA_8)
            val st = out.rowBytes; val ob = pool.bytes(st * lh)
            for (y in 0 until lh) for (x in 0 until lw) ob[y * st + x] = toClampedByte(accA[y * lw + x])
            out.copyPixelsFromBuffer(ByteBuffer.wrap(ob, 0, st * lh))
        }
        out.prepareToDraw()
        // The tint is the shared rgb with full alpha.
        return Pic(out, k, lw, lh, if (uniform) rgb or -0x1000000 else null)
    }

    /**
     * Rounds to nearest, so 0.5 becomes 128.
     */
    private fun toClampedByte(v: Float) = (v * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()

    /**
     * Each thread has its own scratch buffers, so concurrent get calls never share arrays.
     */
    private val pools = ThreadLocal.withInitial { ShadowMath.Pool() }
}
