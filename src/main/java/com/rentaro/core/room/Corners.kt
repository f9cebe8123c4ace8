package com.rentaro.core.room

import kotlin.math.max
import kotlin.math.sqrt

/** Shi–Tomasi ("good features to track") corner detection. Keeps the best corner of each [cell]-pixel
 *  grid cell whose Shi-Tomasi min-eigen-score ≥ [minScore], then selects the global top [max] by score. */
object Corners {
    /**
     * Returns at most one corner per cell, so the result never exceeds the cell count or max, and
     * is sorted by descending score.
     */
    fun find(
        g: Grey, max: Int, cell: Int = 8, edge: Int = 6,
        minScore: Float = 1e-4f,
        use: (Int, Int) -> Boolean = { _, _ -> true },
    ): List<Pt> {
        class Best(var score: Float = 0f, var x: Int = -1, var y: Int = -1)

        val w = g.w; val h = g.h
        val ix = FloatArray(w * h); val iy = FloatArray(w * h)
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            ix[i] = (g.px[i + 1] - g.px[i - 1]) * 0.5f
            iy[i] = (g.px[i + w] - g.px[i - w]) * 0.5f
        }
        val cw = (w + cell - 1) / cell; val ch = (h + cell - 1) / cell
        val best = Array(cw * ch) { Best() }
        // The 5x5 window reads two pixels beyond (x, y), so edge below 2 indexes outside the image
        // and edge below 3 reads the zero border gradients.
        for (y in edge until h - edge) for (x in edge until w - edge) {
            if (!use(x, y)) continue
            var a = 0f; var b = 0f; var c = 0f
            for (dy in -2..2) for (dx in -2..2) {
                val gx = ix[(y + dy) * w + (x + dx)]; val gy = iy[(y + dy) * w + (x + dx)]
                a += gx * gx; b += gx * gy; c += gy * gy
            }
            // smaller eigenvalue of the 2x2 structure tensor
            val df = a - c; val s = (a + c) * 0.5f - sqrt(max(0f, df * df * 0.25f + b * b))
            if (s < minScore) continue
            val bb = best[(y / cell) * cw + (x / cell)]
            // Strict > keeps the first corner in scan order on ties; a score of 0 never beats the
            // initial 0, so that cell stays empty.
            if (s > bb.score) { bb.score = s; bb.x = x; bb.y = y }
        }
        return best.filter { it.x >= 0 }
            .sortedByDescending { it.score }.take(max)
            .map { Pt(it.x, it.y) }
    }
}
