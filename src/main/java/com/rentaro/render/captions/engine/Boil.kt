/*
 * Displaces a bitmap's pixels through a cached 2-D noise field. apply gets per-pixel dx/dy arrays
 * from field, keyed by impulse, bitmap size, position and scale. field builds them once from a
 * seeded lattice through fractal, which sums two octaves of noise2. Lattices and fields live in
 * shared maps used only inside synchronized blocks. Each apply call only reads src and returns a
 * new ARGB_8888 bitmap.
 */
package com.rentaro.render.captions.engine

import android.graphics.Bitmap
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * A per-pixel displacement boil: every pixel is re-sourced from a position offset by a 2-D
 * fractal noise field (lattice noise with a seeded PRNG and shuffled permutation table,
 * 2 octaves, in [0,1], centered). Out-of-bounds sources become transparent.
 *
 * @param scale the canvas scale; field amplitude scales with it.
 */
object Boil {
    /**
     * BM masks lattice coordinates into 0..255, one per BSIZE entry; PERLIN_N is added before
     * truncation so that moderately negative inputs still floor correctly.
     */
    private const val BM = 255
    private const val BSIZE = 256
    private const val PERLIN_N = 4096

    /**
     * Both arrays are row-major (index y * w + x) and hold offsets in output pixels.
     */
    private class Field(val dx: FloatArray, val dy: FloatArray)

    // access-ordered cache, capped at 96 fields
    private val fields = object : LinkedHashMap<String, Field>(32, 0.75f, true) {
        /**
         * Because the map is access-ordered, a getOrPut hit refreshes its entry, and the 97th
         * distinct key evicts the least recently used field.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Field>?) = size > 96
    }

    private class Lattice(val sel: IntArray, val grad: Array<Array<DoubleArray>>)
    /**
     * Nothing is ever removed from this map, so it keeps one entry per seed.
     */
    private val lattices = HashMap<Int, Lattice>()

    private fun lattice(seed0: Int): Lattice = synchronized(lattices) {
        lattices.getOrPut(seed0) {
            var seed = seed0.toLong()
            // Moves the seed into 1..2147483646; for example, seed0 0 gives 1 and seed0 -5 gives
            // 6.
            if (seed <= 0) seed = -(seed % 2147483646L) + 1
            if (seed > 2147483646L) seed = 2147483646L
            // Park–Miller style step
            fun random(s: Long): Long {
                val n = 16807L * (s % 127773L) - 2836L * (s / 127773L)
                return if (n <= 0) n + 2147483647L else n
            }
            val sel = IntArray(BSIZE + BSIZE + 2)
            val grad = Array(4) { Array(BSIZE + BSIZE + 2) { DoubleArray(2) } }
            for (k in 0 until 4) {
                for (i in 0 until BSIZE) {
                    sel[i] = i
                    for (j in 0 until 2) {
                        seed = random(seed)
                        // seed % 512 lies in 0..511, so each component starts in [-1, 1) before
                        // being normalized to unit length.
                        grad[k][i][j] = ((seed % (BSIZE + BSIZE)) - BSIZE) / BSIZE.toDouble()
                    }
                    val l = sqrt(grad[k][i][0] * grad[k][i][0] + grad[k][i][1] * grad[k][i][1])
                    grad[k][i][0] /= l; grad[k][i][1] /= l
                }
            }
            // Shuffles sel by swapping each entry from 255 down to 1 with a seeded pick.
            for (i in BSIZE - 1 downTo 1) {
                val o = sel[i]
                seed = random(seed)
                val j = (seed % BSIZE).toInt()
                sel[i] = sel[j]; sel[j] = o
            }
            // Copying the first 258 entries into the upper half lets noise2 index sel[i + by1] up
            // to 510 without wrapping.
            for (i in 0 until BSIZE + 2) {
                sel[BSIZE + i] = sel[i]
                for (k in 0 until 4) for (j in 0 until 2) grad[k][BSIZE + i][j] = grad[k][i][j]
            }
            Lattice(sel, grad)
        }
    }

    private fun noise2(l: Lattice, ch: Int, vx: Double, vy: Double): Double {
        // For example, vx = -2.3 gives tx = 4093.7, ix = 4093, bx0 = 253 and rx = 0.7.
        val tx = vx + PERLIN_N; val ix = tx.toInt(); val bx0 = ix and BM; val bx1 = (bx0 + 1) and BM
        val rx = tx - ix; val ux = rx - 1
        val ty = vy + PERLIN_N; val iy = ty.toInt(); val by0 = iy and BM; val by1 = (by0 + 1) and BM
        val ry = ty - iy; val uy = ry - 1
        val sel = l.sel; val grad = l.grad[ch]
        val i = sel[bx0]; val j = sel[bx1]
        val b00 = sel[i + by0]; val b10 = sel[j + by0]
        val b01 = sel[i + by1]; val b11 = sel[j + by1]
        // Cubic fade with zero slope at the cell edges, so neighbouring cells join without
        // creases.
        fun smooth(f: Double) = f * f * (3.0 - 2.0 * f)
        fun dot(b: Int, a: Double, b2: Double) = grad[b][0] * a + grad[b][1] * b2
        val sx = smooth(rx); val sy = smooth(ry)
        val a0 = dot(b00, rx, ry)
        val u = a0 + (dot(b10, ux, ry) - a0) * sx
        val a1 = dot(b01, rx, uy)
        val v = a1 + sx * (dot(b11, ux, uy) - a1)
        return u + sy * (v - u)
    }

    private fun fractal(l: Lattice, ch: Int, x: Double, y: Double, freq: Double): Double {
        var r = 0.0; var vx = x * freq; var vy = y * freq; var ratio = 1.0
        // Each octave doubles the frequency and halves the weight; the clamp catches sums that
        // overshoot [-1, 1].
        for (i in 0 until 2) { r += noise2(l, ch, vx, vy) / ratio; vx *= 2; vy *= 2; ratio *= 2 }
        return ((r + 1) / 2).coerceIn(0.0, 1.0)
    }

    /** a cached displacement field per (impulse, size, position, scale). */
    private fun field(i: Int, w: Int, h: Int, x0: Float, y0: Float, scale: Float): Field = synchronized(fields) {
        // x0 and y0 are quantized to 1/64 canvas pixel, so positions within that step share a
        // field.
        val key = "$i|$w|$h|${(x0 * 64).toInt()}|${(y0 * 64).toInt()}|$scale"
        fields.getOrPut(key) {
            // For example, i = 5 gives seed 212, freq 0.044 and fscale 3.1 * scale.
            val l = lattice(i * 41 + 7)
            val freq = 0.032 + (i % 3) * 0.006
            val fscale = (2.6 + (i % 4) * 0.5) * scale  // amplitude in canvas pixels
            val n = w * h
            val dx = FloatArray(n); val dy = FloatArray(n)
            for (y in 0 until h) for (x in 0 until w) {
                // Pixel centers map back to canvas coordinates, so the pattern stays fixed on the
                // canvas while the amplitude follows scale.
                val py = y0 + (y + 0.5) / scale; val px = x0 + (x + 0.5) / scale
                val v = fractal(l, 0, px, py, freq); val v2 = fractal(l, 1, px, py, freq)
                val idx = y * w + x
                // Channels 0 and 1 give independent x and y offsets within ±fscale/2.
                dx[idx] = ((v - 0.5) * fscale).toFloat(); dy[idx] = ((v2 - 0.5) * fscale).toFloat()
            }
            Field(dx, dy)
        }
    }

    /** displace [src] by the impulse field at canvas ([x0],[y0]); out-of-bounds → transparent. */
    fun apply(src: Bitmap, i: Int, x0: Float, y0: Float, scale: Float, amount: Float = 1f): Bitmap {
        val w = src.width; val h = src.height
        val f = field(i, w, h, x0, y0, scale)
        val sp = IntArray(w * h); src.getPixels(sp, 0, w, 0, 0, w, h)
        val op = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx = y * w + x
                // floor sends small negative offsets to the left neighbour instead of truncating
                // to the same pixel; amount scales the cached field without changing its key.
                val sx = floor(x + f.dx[idx] * amount).toInt()
                val sy = floor(y + f.dy[idx] * amount).toInt()
                op[idx] = if (sx in 0 until w && sy in 0 until h) sp[sy * w + sx] else 0
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(op, 0, w, 0, 0, w, h)
        return out
    }
}
