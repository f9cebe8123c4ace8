/*
 * Makes a drop shadow on a row-major float plane: the plane is offset by a fractional (dx, dy)
 * with bilinear weights, then blurred, with everything outside the plane read as zero. shadowOf
 * either works at full resolution through near, which crops to the nonzero region plus a margin,
 * or averages m-by-m blocks, shifts and blurs that small grid, and scales it back bilinearly.
 * gauss uses a sampled kernel below sigma 2 and three running-sum box passes above. Scratch arrays
 * come from a Pool, and each caller uses its own slot numbers.
 */
package com.rentaro.render.graphics.paint

import java.util.Arrays
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Shadow helpers working on a single float plane of w * h values. */
object ShadowMath {

    /**
     * Caches one scratch array per slot index 0 to 15; arrays are not cleared and may be longer
     * than asked, so callers use only the first n entries.
     */
    class Pool {
        private val slots = arrayOfNulls<FloatArray>(16)
        private var buffer: ByteArray? = null

        fun get(slot: Int, n: Int): FloatArray {
            val cur = slots[slot]
            if (cur != null && cur.size >= n) return cur
            // A replacement is at least a quarter larger than the old array: a 100-float slot
            // asked for 110 becomes 125.
            val cap = maxOf(n, (cur?.size ?: 0) * 5 / 4)
            return FloatArray(cap).also { slots[slot] = it }
        }

        fun bytes(n: Int): ByteArray {
            val cur = buffer
            return if (cur != null && cur.size >= n) cur else ByteArray(n).also { buffer = it }
        }
    }

    /** Writes into [dst] the shadow of [src], offset by (dx, dy) and blurred by sigma, zero outside;
     *  for m > 1 the work is done on an m-times downsampled grid and scaled back bilinearly. */
    fun shadowOf(src: FloatArray, dst: FloatArray, w: Int, h: Int, m: Int,
                 dx: Float, dy: Float, sigma: Float, pool: Pool = Pool()) {
        if (m <= 1) { near(src, dst, w, h, dx, dy, sigma, pool); return }
        // Ceiling division gives a partial edge block its own cell: w 10 and m 4 give bw 3.
        val bw = (w + m - 1) / m; val bh = (h + m - 1) / m
        val n = bw * bh
        val boxf = pool.get(10, n)
        Arrays.fill(boxf, 0, n, 0f)
        val inv = 1f / (m * m)
        for (y in 0 until h) {
            val row = y * w; val br = (y / m) * bw
            for (x in 0 until w) boxf[br + x / m] += src[row + x]
        }
        for (i in 0 until n) boxf[i] *= inv
        val shifted = pool.get(11, n)
        // Offsets and sigma are divided by m because one cell spans m pixels.
        shift(boxf, shifted, bw, bh, dx / m, dy / m)
        val bs = sigma / m
        // gauss blurs shifted in place and uses boxf, no longer needed, as scratch.
        if (bs > 0.2f) gauss(shifted, boxf, bw, bh, bs, pool)
        val xs = IntArray(w); val fx = FloatArray(w)
        for (x in 0 until w) {
            // Maps pixel centres to cell centres: with m 2, x 3 gives 1.25, so xs 1 and fx 0.25.
            val v = (((x + 0.5f) / m - 0.5f).coerceIn(0f, (bw - 1).toFloat()))
            // Capping at bw - 2 keeps a right neighbour, so the last cell gets fx 1 rather than
            // reading past the row; with bw 1 both neighbours are cell 0.
            xs[x] = v.toInt().coerceAtMost(maxOf(0, bw - 2)); fx[x] = v - xs[x]
        }
        val bh1 = bh - 1
        for (y in 0 until h) {
            val fy0 = (((y + 0.5f) / m - 0.5f).coerceIn(0f, bh1.toFloat()))
            val y0 = fy0.toInt().coerceAtMost(maxOf(0, bh - 2)); val ty = fy0 - y0
            val r0 = y0 * bw; val r1 = minOf(y0 + 1, bh1) * bw
            val o = y * w
            for (x in 0 until w) {
                val ax = xs[x]; val bx = minOf(ax + 1, bw - 1); val tx = fx[x]
                val top = shifted[r0 + ax] + (shifted[r0 + bx] - shifted[r0 + ax]) * tx
                val bot = shifted[r1 + ax] + (shifted[r1 + bx] - shifted[r1 + ax]) * tx
                dst[o + x] = top + (bot - top) * ty
            }
        }
    }

    private fun near(src: FloatArray, dst: FloatArray, w: Int, h: Int,
                     dx: Float, dy: Float, sigma: Float, pool: Pool) {
        Arrays.fill(dst, 0, w * h, 0f)
        // Bounding box of strictly positive pixels; x1 stays -1 when there are none, and dst then
        // stays zero.
        var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
        for (y in 0 until h) {
            val o = y * w
            for (x in 0 until w) if (src[o + x] > 0f) {
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
            }
        }
        if (x1 < 0) return
        // Three sigma covers the blur, plus 2 for bilinear spread: sigma 1, dx 2.5, x0 10, x1 20
        // give ext 5 and columns 7 to 28 before clamping.
        val ext = (if (sigma > 0.2f) ceil(3f * sigma).toInt() else 0) + 2
        val sx0 = maxOf(0, x0 + floor(dx).toInt() - ext)
        val sx1 = minOf(w - 1, x1 + ceil(dx).toInt() + ext)
        val sy0 = maxOf(0, y0 + floor(dy).toInt() - ext)
        val sy1 = minOf(h - 1, y1 + ceil(dy).toInt() + ext)
        // An empty range after clamping means the shifted shadow lies wholly off the plane.
        if (sx1 < sx0 || sy1 < sy0) return
        // The crop is the union of source box and shadow box, so shifting inside the crop loses no
        // pixel that lands in it.
        val rx0 = minOf(sx0, x0); val ry0 = minOf(sy0, y0)
        val rx1 = maxOf(sx1, x1); val ry1 = maxOf(sy1, y1)
        val rw = rx1 - rx0 + 1; val rh = ry1 - ry0 + 1; val n = rw * rh
        val crop = pool.get(8, n)
        for (y in 0 until rh) System.arraycopy(src, (ry0 + y) * w + rx0, crop, y * rw, rw)
        val shifted = pool.get(9, n)
        shift(crop, shifted, rw, rh, dx, dy)
        if (sigma > 0.2f) gauss(shifted, crop, rw, rh, sigma, pool)
        for (y in 0 until rh) System.arraycopy(shifted, y * rw, dst, (ry0 + y) * w + rx0, rw)
    }

    /**
     * Fills dst with src moved by (dx, dy): dst(x, y) samples src at (x - dx, y - dy) from four
     * neighbours, zero beyond the edges; dst is cleared before src is read, so they must be
     * different arrays.
     */
    fun shift(src: FloatArray, dst: FloatArray, w: Int, h: Int, dx: Float, dy: Float) {
        val fx0 = floor(dx); val fy0 = floor(dy)
        val x0 = fx0.toInt(); val tx = dx - fx0
        // The fractional parts lie in [0, 1): dx -1.25 gives x0 -2 and tx 0.75.
        val y0 = fy0.toInt(); val ty = dy - fy0
        Arrays.fill(dst, 0, w * h, 0f)
        val dx1 = 1f - tx; val dy1 = 1f - ty
        val a00 = dx1 * dy1; val a10 = tx * dy1; val a01 = dx1 * ty; val a11 = tx * ty
        for (y in 0 until h) {
            val ys = y - y0
            // Row ys gets weight 1 - ty and row ys - 1 gets ty; a row off the plane is marked -1
            // and adds nothing.
            val row0 = if (ys in 0 until h) ys * w else -1
            val ys2 = ys - 1
            val row1 = if (ys2 in 0 until h) ys2 * w else -1
            if (row0 < 0 && row1 < 0) continue
            val o = y * w
            val x0s = maxOf(0, x0); val x1s = minOf(w - 1, w + x0)
            for (x in x0s..x1s) {
                val xs = x - x0
                var v = 0f
                if (xs < w) { if (row0 >= 0) v += a00 * src[row0 + xs]; if (row1 >= 0) v += a01 * src[row1 + xs] }
                if (xs >= 1) { if (row0 >= 0) v += a10 * src[row0 + xs - 1]; if (row1 >= 0) v += a11 * src[row1 + xs - 1] }
                dst[o + x] = v
            }
        }
    }

    /** Blurs [a] in place using [tmp] as scratch: an exact kernel below sigma 2, else three box passes. */
    fun gauss(a: FloatArray, tmp: FloatArray, w: Int, h: Int, sigma: Float, pool: Pool? = null) {
        // The result ends in a on both paths: exact accumulates its vertical pass into a, and each
        // box round goes across into tmp and down back into a.
        if (sigma < 2f) { exact(a, tmp, w, h, sigma); return }
        val acc = pool?.get(12, w) ?: FloatArray(w)
        val src = a; val dst = tmp
        for (sz in boxes(sigma)) {
            val r = (sz - 1) / 2
            if (r <= 0) continue
            boxAcross(src, dst, w, h, r)
            boxDown(dst, src, w, h, r, acc)
        }
    }

    private fun exact(a: FloatArray, tmp: FloatArray, w: Int, h: Int, sigma: Float) {
        // The kernel reaches 3 sigma and has at least one tap each side: sigma 0.5 gives radius 2
        // and 5 taps.
        val radius = maxOf(ceil(3f * sigma).toInt(), 1)
        val taps = 2 * radius + 1
        val weights = FloatArray(taps) { k ->
            val x = (k - radius).toFloat(); exp(-(x * x) / (2f * sigma * sigma))
        }
        val sum = weights.sum(); for (k in weights.indices) weights[k] /= sum
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                var acc = 0f
                // Taps past the row edge are dropped without renormalising, treating outside
                // pixels as zero.
                for (k in maxOf(-radius, -x)..minOf(radius, w - 1 - x))
                    acc += a[row + x + k] * weights[k + radius]
                tmp[row + x] = acc
            }
        }
        // a is cleared only after the horizontal pass has read it, because the vertical pass adds
        // into it.
        Arrays.fill(a, 0, w * h, 0f)
        for (y in 0 until h) {
            val o = y * w
            for (k in maxOf(-radius, -y)..minOf(radius, h - 1 - y)) {
                val wgt = weights[k + radius]; val src = (y + k) * w
                for (x in 0 until w) a[o + x] += tmp[src + x] * wgt
            }
        }
    }

    /** Box widths for a 3-box approximation of a Gaussian. */
    private fun boxes(sigma: Float): IntArray {
        val n = 3.0; val ideal = sqrt(12.0 * sigma * sigma / n + 1.0)
        var wl = floor(ideal).toInt(); if (wl % 2 == 0) wl--
        val wu = wl + 2
        // m is how many of the three boxes take the narrower width wl: sigma 3 gives ideal about
        // 6.08, wl 5, wu 7, m 2, boxes 5, 5, 7.
        val m = ((12.0 * sigma * sigma - n * wl * wl - 4 * n * wl - 3 * n) / (-4.0 * wl - 4.0)).roundToInt()
        return IntArray(3) { if (it < m) wl else wu }
    }

    /** Horizontal moving average with a running sum; zero outside the row. */
    private fun boxAcross(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val inv = 1f / (2 * r + 1)
        for (y in 0 until h) {
            val row = y * w
            var sum = 0f
            // Seeds the window for x 0, columns 0 to r; the missing left half counts as zero.
            for (k in 0..minOf(r, w - 1)) sum += src[row + k]
            for (x in 0 until w) {
                dst[row + x] = sum * inv
                if (x + r + 1 < w) sum += src[row + x + r + 1]
                // After writing x the window slides to x + 1 by adding column x + r + 1 and
                // dropping column x - r.
                if (x - r >= 0) sum -= src[row + x - r]
            }
        }
    }

    /** Vertical moving average taken row-major: streams rows into a column-sum buffer. */
    private fun boxDown(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int, acc: FloatArray) {
        val inv = 1f / (2 * r + 1)
        Arrays.fill(acc, 0, w, 0f)
        // Same sliding window as boxAcross but over rows, keeping one running sum per column so
        // memory is read row by row.
        for (k in 0..minOf(r, h - 1)) {
            val row = k * w
            for (x in 0 until w) acc[x] += src[row + x]
        }
        for (y in 0 until h) {
            val o = y * w
            for (x in 0 until w) dst[o + x] = acc[x] * inv
            if (y + r + 1 < h) { val row = (y + r + 1) * w; for (x in 0 until w) acc[x] += src[row + x] }
            if (y - r >= 0) { val row = (y - r) * w; for (x in 0 until w) acc[x] -= src[row + x] }
        }
    }
}
