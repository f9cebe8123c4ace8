package com.rentaro.render.captions.looks

import android.graphics.Bitmap
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.PersonSnap
import com.rentaro.render.gpu.SubjectMask
import com.rentaro.render.matte.MaskPack

/**
 * Turns subject masks into coarse coverage grids for the captions.
 *
 * Each mask's alpha is mapped through a 24→232 ramp, area-averaged onto a grid of about 1024
 * cells shaped to the frame aspect, and each cell is clamped (below 8 → 0, above 247 → 255).
 * Snapshots are memoized per tracked frame (cache cap 4000), and PNG-backed masks are decoded
 * down-sampled so the long edge stays at or below 320px.
 */
class PersonGrids(private val masks: SubjectMask, private val w: Int, private val h: Int) {

    // About 1024 cells in total, shaped to the frame aspect and clamped to 4..128 per side.
    private val cols = Math.round(kotlin.math.sqrt((w.toDouble() / h) * 1024.0)).toInt().coerceIn(4, 128)
    /**
     * For 1920x1080 this gives 43 columns by 24 rows, 1032 cells.
     */
    private val rows = Math.round(kotlin.math.sqrt(1024.0 / (w.toDouble() / h))).toInt().coerceIn(4, 128)
    // Masks are tracked at no more than ~15fps by sampling every [step]th mask frame.
    private val maskFps = (masks as? MaskPack)?.fps?.takeIf { it > 0 }?.toDouble() ?: 30.0
    /**
     * Subtracting 1e-9 keeps exact ratios such as 30/15 at step 2 instead of rounding up; 30fps
     * gives step 2 (15fps tracked), 24fps gives step 2 (12fps).
     */
    private val step = maxOf(1, kotlin.math.ceil((maskFps / 15.0) - 1e-9).toInt())
    private val trackFps = maskFps / step
    /**
     * Access order makes this least-recently-used eviction past 4000 entries.
     */
    private val cache = object : LinkedHashMap<Int, PersonSnap?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PersonSnap?>) = size > 4000
    }

    /** Mask snapshot at caption time [t], or null when [t] is negative or no mask is available. */
    fun at(t: Double): PersonSnap? {
        // Written as a negation so NaN is rejected as well.
        if (!(t >= 0)) return null
        // The 1e-6 nudge keeps a time on a frame boundary from falling into the previous index
        // through float error.
        val i = kotlin.math.floor((t * trackFps) + 1e-6).toInt()
        // Misses are cached as null too, so containsKey separates a cached miss from an unseen
        // index; copy restamps the requested time.
        synchronized(cache) { if (cache.containsKey(i)) return cache[i]?.copy(t = t) }

        // Samples the middle of the chosen mask frame: i=3, step 2, 30fps gives 6.5/30 s, about
        // 216667µs.
        val timeMicros = Math.round(((step * i + 0.5) / maskFps) * 1e6)
        var snap: PersonSnap? = null
        val mi = masks.indexAt(timeMicros)
        if (mi >= 0) {
            val pack = masks as? MaskPack
            // Halve the decode until the long edge is at most 320px; non-pack masks decode as they are.
            val long = pack?.let { maxOf(it.width, it.height) } ?: 0
            var inSample = 1
            // A 1080px long edge ends at inSample 4 (270px); non-pack masks have long 0 and skip
            // the loop.
            while (long / inSample > 320) inSample = inSample shl 1
            val bmp = if (pack != null) pack.bitmapSampled(mi, inSample) else masks.bitmap(mi)
            if (bmp != null) {
                snap = PersonSnap(t, gridOf(bmp))
                bmp.recycle()
            }
        }
        synchronized(cache) { cache[i] = snap }
        return snap?.copy(t = t)
    }

    private fun gridOf(bmp: Bitmap): MaskGrid {
        val mw = bmp.width; val mh = bmp.height
        val px = IntArray(mw * mh)
        bmp.getPixels(px, 0, mw, 0, 0, mw, mh)
        val lut = ALPHA_LUT
        // Integral image of the ramped coverage — one pass serves the area average of every grid cell.
        val iw = mw + 1
        val integral = DoubleArray((mh + 1) * iw)
                for (y in 0 until mh) {
            val row = y * mw; val irow = (y + 1) * iw; val prev = y * iw
            var acc = 0.0
                    for (x in 0 until mw) {
                val m = px[row + x]
                val a = m ushr 24
                acc += lut[a]
                integral[irow + x + 1] = integral[prev + x + 1] + acc
            }
        }
        // Fit the mask into the frame aspect, centred.
        val frameAspect = w.toDouble() / h
        val mAr = masks.aspect
        val (s0x, s0y) = if (mAr > frameAspect) frameAspect / mAr to 1.0 else 1.0 to (mAr / frameAspect)
        val oxA = (1.0 - s0x) / 2.0
        val oyA = (1.0 - s0y) / 2.0
        // Cell edges in mask pixels.
        val xs = IntArray(cols + 1) { c -> Math.round((oxA + c.toDouble() / cols * s0x) * mw).toInt() }
        val ys = IntArray(rows + 1) { r -> Math.round((oyA + r.toDouble() / rows * s0y) * mh).toInt() }
        val grid = FloatArray(cols * rows)
        for (r in 0 until rows) {
            // Cells are kept at least one pixel high and wide, so the area divisor is never zero.
            val y0 = ys[r]; val y1 = if (ys[r + 1] > y0) ys[r + 1] else y0 + 1
            val by0 = y0.coerceIn(0, mh); val by1 = y1.coerceIn(0, mh)
            for (c in 0 until cols) {
                val x0 = xs[c]; val x1 = if (xs[c + 1] > x0) xs[c + 1] else x0 + 1
                val bx0 = x0.coerceIn(0, mw); val bx1 = x1.coerceIn(0, mw)
                grid[r * cols + c] = if (bx1 <= bx0 || by1 <= by0) 0f else {
                    val sum = (integral[by1 * iw + bx1] - integral[by0 * iw + bx1]
                        - integral[by1 * iw + bx0] + integral[by0 * iw + bx0]) / ((x1 - x0) * (y1 - y0))
                    val v = kotlin.math.floor(sum + 0.5)
                    when { v < 8 -> 0.0; v > 247 -> 255.0; else -> v }.toFloat()
                }
            }
        }
        return MaskGrid(cols, rows, grid, 255.0)
    }

    private companion object {
        // Mask alpha to coverage: 0 up to 24, 255 from 232, a linear ramp in between.
        val ALPHA_LUT = IntArray(256) { a ->
            if (a <= 24) 0 else if (a >= 232) 255 else Math.round((a - 24) * 255.0 / 208.0).toInt()
        }
    }
}
