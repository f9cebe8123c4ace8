package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.LruCache
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Cached soft box shadows (outer and inset) for plain and rounded rects.
 *
 * Each mask is the box shape rasterised at a downsampled resolution, blurred
 * with one separable Gaussian, then upsampled bilinearly and clipped by the
 * crisp shape (outside it for outer shadows, inside it for insets). Large boxes
 * share one proto-sized mask whose center row/column is stretched when drawn.
 */
object SoftBox {

    /**
     * The budget is in pixels, not entries: ALPHA_8 stores one byte per pixel, so w*h roughly
     * counts bytes, giving about 24 MiB of masks.
     */
    private val cache =
        object : LruCache<Long, Pic>(24 * 1024 * 1024) {
            override fun sizeOf(key: Long, value: Pic) = value.w * value.h
        }

    /**
     * Each thread gets its own scratch pool, so builds running at once never share float buffers.
     */
    private val pools = ThreadLocal.withInitial { ShadowMath.Pool() }

    val made = AtomicLong()
    val madeNs = AtomicLong()

    fun peek(key: Long): Pic? = cache[key]

    fun clear() = cache.evictAll()

    // ── sizing ──

    /** Safe falloff distance beyond which the blurred alpha is (numerically) 0. */
    private fun reach(r: FloatArray?, dx: Float, dy: Float, spread: Float, sigma: Float): Float {
        // Example: no radii, spread 0, sigma 4, dx 0, dy 2 gives 0 + 0 + 12 + 2 + 4 = 18.
        val rr = r?.maxOrNull() ?: 0f
        return rr + kotlin.math.abs(spread) + 3f * sigma + maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) + 4f
    }

    /**
     * Sizes past twice the falloff reach collapse to one proto size, so all
     * larger boxes share one cached mask (its center is stretched when drawn);
     * smaller sizes are kept as they are.
     */
    fun protoOf(len: Float, r: FloatArray?, dx: Float, dy: Float, spread: Float, sigma: Float): Float {
        // With reach 18, full = ceil(18*2 + 2) = 38, so a length of 100 maps to 38 and a length of
        // 30 stays 30.
        val full = ceil(reach(r, dx, dy, spread, sigma) * 2f + 2f)
        return if (len > full) full else len
    }

    private fun mixK(h: Long, v: Long): Long = (h xor v) * 0x100000001b3L
    /**
     * round(f*4) quantises to 1/4 px, so 1.1 and 1.2 both mix in as 4 and share a key.
     */
    private fun mixF(h: Long, f: Float): Long = mixK(h, Math.round(f * 4f).toLong())

    fun keyOf(
        w: Float, h: Float, r: FloatArray?, dx: Float, dy: Float, spread: Float,
        sigma: Float, inset: Boolean,
    ): Long {
        var k = 1469598103934665603L
        // Keys use proto sizes, so every box past the reach limit shares one key and mask.
        k = mixF(k, protoOf(w, r, dx, dy, spread, sigma))
        k = mixF(k, protoOf(h, r, dx, dy, spread, sigma))
        // Offsets, spread and sigma are quantised to 1/4 px.
        k = mixF(k, dx)
        k = mixF(k, dy)
        k = mixF(k, spread)
        k = mixF(k, sigma)
        // Distinct tags keep outer and inset masks of equal geometry apart.
        k = mixK(k, if (inset) 7L else 3L)
        // The -1 tag keeps a sharp rect apart from eight quantised radii, including all-zero ones.
        if (r == null) k = mixK(k, -1L) else for (x in r) k = mixF(k, x)
        return k
    }

    // ── raster build ──

    private fun rrect(r: RectF, radii: FloatArray?): Path =
        Path().apply {
            if (radii == null) addRect(r, Path.Direction.CW) else addRoundRect(r, radii, Path.Direction.CW)
        }

    /**
     * Builds (or fetches from the cache) the shadow mask for a w×h box.
     * Returns null when the shape degenerates or the mask would exceed the
     * pixel budget.
     *
     * @param radii           corner radii, 8 values as for Path.addRoundRect, or null for a sharp rect
     * @param dx/dy           shadow offset
     * @param spread          outer: expand (+) / contract (-) before blurring;
     *                        inset: shrinks the hole by `spread` on each edge
     */
    fun make(
        key: Long,
        w: Float,
        h: Float,
        radii: FloatArray?,
        dx: Float,
        dy: Float,
        spread: Float,
        sigma: Float,
        inset: Boolean,
    ): Pic? {
        // A cache hit returns before timing, so made/madeNs count only real builds.
        cache[key]?.let { return it }
        val t0 = System.nanoTime()
        val pw = protoOf(w, radii, dx, dy, spread, sigma)
        val ph = protoOf(h, radii, dx, dy, spread, sigma)
        val pool = pools.get()

        // Proto-local geometry.
        val area: RectF     // shape that casts the shadow (outer) or bounds the hole (inset)
        val pad: Float      // distance from `area` the shadow can still reach
        val spx: Float      // mask origin
        val spy: Float
        val left: Float     // output origin
        val top: Float
        val fullW: Int      // mask size before downsampling
        val fullH: Int
        val outW: Int       // output size
        val outH: Int
        if (!inset) {
            area = RectF(-spread + dx, -spread + dy, pw + spread + dx, ph + spread + dy)
            // A negative spread can shrink the shape to nothing; then there is no shadow.
            if (area.width() <= 0f || area.height() <= 0f) return null
            // The blur is treated as zero past 3 sigma; the extra 2 px absorb rounding. Example:
            // sigma 4 gives pad 14.
            pad = ceil(3f * sigma) + 2f
            spx = floor(area.left - pad)
            spy = floor(area.top - pad)
            fullW = ceil(area.right + pad - spx).toInt()
            fullH = ceil(area.bottom + pad - spy).toInt()
            left = spx
            top = spy
            outW = fullW
            outH = fullH
        } else {
            area = RectF(spread + dx, spread + dy, pw - spread + dx, ph - spread + dy)
            // The inset mask reaches beyond the box by the blur, offset and spread, so the shifted
            // hole's outside is still fully covered.
            pad = ceil(3f * sigma) + 2f + abs(dx) + abs(dy) + abs(spread)
            spx = -pad
            spy = -pad
            fullW = ceil(pw + pad * 2f).toInt()
            fullH = ceil(pad * 2f + ph).toInt()
            left = 0f
            top = 0f
            // An inset draws only inside the box, so the output is just the proto size at origin
            // 0.
            outW = ceil(pw).toInt()
            outH = ceil(ph).toInt()
        }
        if (fullW <= 0 || fullH <= 0 || outW <= 0 || outH <= 0) return null
        // Mask past the pixel budget → no pic.
        if (fullW.toLong() * fullH > 1_500_000L) return null

        // Example: sigma 1 gives k 1, sigma 5 gives 2, and sigma 20 is clamped to 4. The blur then
        // runs at sigma / k.
        val k = floor(sigma / 2f).toInt().coerceIn(1, 4) // mask downsample factor
        val nw = (fullW + k - 1) / k
        val nh = (fullH + k - 1) / k
        val down = Bitmap.createBitmap(nw, nh, Bitmap.Config.ALPHA_8)

        val rbase: FloatArray? = when {
            // The shadow casts from the spread-dilated shape.
            !inset -> radii?.let { r ->
                FloatArray(8) { i -> if (r[i] > 0f) (r[i] + spread).coerceAtLeast(0f) else 0f }
            }
            // Inner hole boundary sits `spread` inside the box.
            else -> radii?.let { r -> FloatArray(8) { i -> (r[i] - spread).coerceAtLeast(0f) } }
        }

        val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        // An inset hole can be empty; the mask then stays 0 and inverts to full shadow.
        if (area.width() > 0f && area.height() > 0f) {
            val c = Canvas(down)
            c.scale(1f / k, 1f / k)
            c.translate(-spx, -spy)
            c.drawPath(rrect(area, rbase), holePaint)
        }
        // The mask (inverted for inset) as a float plane.
        val downRow = down.rowBytes
        // rowBytes may exceed nw, so rows are read at downRow stride.
        val mask = ByteArray(downRow * nh)
        down.copyPixelsToBuffer(ByteBuffer.wrap(mask))
        down.recycle()
        val xIn = pool.get(0, nw * nh)
        for (y in 0 until nh) {
            val o = y * downRow
            val row = y * nw
            for (x in 0 until nw) {
                val v = (mask[o + x].toInt() and 0xFF) * 0.003921569f
                xIn[row + x] = if (inset) 1f - v else v
            }
        }
        // At or below 0.2 px of downsampled sigma, the blur is skipped.
        if (sigma / k > 0.2f) ShadowMath.gauss(xIn, pool.get(1, nw * nh), nw, nh, sigma / k, pool)

        // Compose at proto resolution: crisp shape coverage times the
        // bilinearly upsampled blurred field.
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ALPHA_8)
        val oc = Canvas(out)
        oc.translate(-left, -top)
        oc.drawPath(rrect(RectF(0f, 0f, pw, ph), radii), holePaint)
        val rowBytes = out.rowBytes
        val outBuf = ByteArray(rowBytes * outH)
        out.copyPixelsToBuffer(ByteBuffer.wrap(outBuf))
        // Outer masks start at the output origin, giving 0; inset masks are offset by pad.
        val offX = left - spx
        val offY = top - spy
        // Hoisted column coordinates into the downsampled field.
        val xc = IntArray(outW)
        val xfr = FloatArray(outW)
        for (x in 0 until outW) {
            // Maps pixel centres into the downsampled grid. Example: k 2, x 3 gives 1.25.
            val fx = ((x + offX + 0.5f) / k - 0.5f).coerceIn(0f, (nw - 1).toFloat())
            // Capping x0 at nw-2 keeps x0+1 in range; at the last column the fraction becomes 1.
            xc[x] = fx.toInt().coerceAtMost(max(0, nw - 2))
            xfr[x] = fx - xc[x]
        }
        for (y in 0 until outH) {
            val fy = ((y + offY + 0.5f) / k - 0.5f).coerceIn(0f, (nh - 1).toFloat())
            val yc = fy.toInt().coerceAtMost(max(0, nh - 2))
            val fyy = fy - yc
            val gi = yc * nw
            val gi1 = min(yc + 1, nh - 1) * nw
            val o = y * rowBytes
            for (x in 0 until outW) {
                val x0 = xc[x]
                val x1 = min(x0 + 1, nw - 1)
                val fr = xfr[x]
                val fieldLo = xIn[gi + x0] + (xIn[gi + x1] - xIn[gi + x0]) * fr
                val fieldHi = xIn[gi1 + x0] + (xIn[gi1 + x1] - xIn[gi1 + x0]) * fr
                var crisp = (outBuf[o + x].toInt() and 0xFF) * 0.003921569f
                val field = fieldLo + (fieldHi - fieldLo) * fyy
                // Outer shadows show only outside the box, insets only inside.
                if (!inset) crisp = 1f - crisp
                outBuf[o + x] = (field * crisp * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
            }
        }
        out.copyPixelsFromBuffer(ByteBuffer.wrap(outBuf))
        out.prepareToDraw()

        // Stretchable center column/row, used by any box sharing this key that is larger than the proto.
        val cx = Math.round(pw / 2f - left).coerceIn(0, outW - 1)
        val cy = Math.round(ph / 2f - top).coerceIn(0, outH - 1)
        return Pic(out, left, top, outW, outH, cx, cy, pw, ph).also {
            cache.put(key, it)
            made.incrementAndGet()
            madeNs.addAndGet(System.nanoTime() - t0)
        }
    }

    /**
     * Draws [p] for a w×h box at (bx, by), stretching its center column/row
     * to cover the size beyond the proto.
     */
    fun draw(c: Canvas, p: Pic, bx: Float, by: Float, w: Float, h: Float, paint: Paint) {
        // (source start, source end, destination length) per slice.
        fun spans(center: Int, size: Int, extra: Float): List<Triple<Int, Int, Float>> {
            if (center < 0) return listOf(Triple(0, size, size.toFloat()))
            return listOf(
                Triple(0, center, center.toFloat()),
                Triple(center, center + 1, extra + 1f),
                Triple(center + 1, size, (size - center - 1).toFloat()),
            )
        }

        val xs = spans(p.cx, p.w, max(0f, w - p.pw))
        val ys = spans(p.cy, p.h, max(0f, h - p.ph))
        val src = Rect()
        val dst = RectF()
        var y = by + p.top
        for ((sy0, sy1, dh) in ys) {
            var x = bx + p.left
            for ((sx0, sx1, dw) in xs) {
                // Zero-width slices, for example when center is 0, are skipped.
                if (sx1 > sx0 && sy1 > sy0 && dw > 0f && dh > 0f) {
                    src.set(sx0, sy0, sx1, sy1)
                    dst.set(x, y, x + dw, y + dh)
                    c.drawBitmap(p.bmp, src, dst, paint)
                }
                // x still advances by dw, so later slices keep their place.
                x += dw
            }
            y += dh
        }
    }

    /**
     * One cached mask, placed at (left, top) in proto-local px.
     */
    class Pic(
        val bmp: Bitmap,
        val left: Float, // bitmap origin in proto-local px
        val top: Float,
        val w: Int,      // stored bitmap size
        val h: Int,
        val cx: Int,     // stretchable center column, or -1
        val cy: Int,     // stretchable center row, or -1
        val pw: Float,   // proto size
        val ph: Float,
    )
}
