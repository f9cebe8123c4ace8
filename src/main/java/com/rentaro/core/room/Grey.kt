/*
 * Holds a row-major greyscale raster, with clamped bilinear sampling, 2× downsampling and
 * conversion from packed ARGB. half() builds each coarser level from the finer one.
 */
package com.rentaro.core.room

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** A greyscale image in [0,1]. */
class Grey(val w: Int, val h: Int, val px: FloatArray = FloatArray(w * h)) {

    fun get(x: Int, y: Int): Float = px[y * w + x]

    /**
     * Coordinates are clamped to the frame first, so off-image reads return edge values; e.g.
     * at(2.25, 0.5) mixes columns 2 and 3 at 0.75/0.25 and rows 0 and 1 evenly.
     */
    fun at(x: Float, y: Float): Float {
        val cx = min(max(x, 0f), (w - 1).toFloat())
        val cy = min(max(y, 0f), (h - 1).toFloat())
        val x0 = floor(cx).toInt(); val y0 = floor(cy).toInt()
        val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val fx = cx - x0; val fy = cy - y0
        val top = get(x0, y0) + fx * (get(x1, y0) - get(x0, y0))
        val bot = get(x0, y1) + fx * (get(x1, y1) - get(x0, y1))
        return top * (1 - fy) + bot * fy
    }

    /** Half-scale by a weighted 4×4 average (the centre 2×2 counted twice) — the pyramid's reducer. */
    fun half(): Grey {
        // max(1, …) keeps a width or height of 1 from halving to 0; an odd size drops its last
        // column or row.
        val nw = max(1, w / 2)
        val nh = max(1, h / 2)
        val out = Grey(nw, nh)
        for (y in 0 until nh) for (x in 0 until nw) {
            var sum = 0f; var wsum = 0
            val sx = x * 2; val sy = y * 2
            var ky = -1
            while (ky <= 2) {
                var kx = -1
                while (kx <= 2) {
                    val xx = sx + kx; val yy = sy + ky
                    if (xx in 0 until w && yy in 0 until h) {
                        // A full 4×4 window weighs 4·2 + 12·1 = 20; at borders wsum counts only
                        // the pixels inside.
                        val wt = if (kx in 0..1 && ky in 0..1) 2 else 1
                        sum += get(xx, yy) * wt; wsum += wt
                    }
                    kx++
                }
                ky++
            }
            out.px[y * nw + x] = sum / wsum
        }
        return out
    }

    companion object {
        /** From ARGB pixels in [0,255] — Rec.601 luma, scaled to [0,1]. */
        fun ofArgb(w: Int, h: Int, argb: IntArray): Grey {
            val g = Grey(w, h)
            val n = w * h
            var i = 0
            while (i < n) {
                val c = argb[i]
                // Alpha bits are ignored.
                val r = (c ushr 16) and 0xFF; val gn = (c ushr 8) and 0xFF; val b = c and 0xFF
                g.px[i] = (0.299f * r + 0.587f * gn + 0.114f * b) / 255f
                i++
            }
            return g
        }
    }
}
