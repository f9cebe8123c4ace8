package com.rentaro.core.room

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Per-point pyramidal Lucas–Kanade optical flow, forward–backward checked.
 */
object Flow {

    /**
     * @param a, b   the pyramids to track between, from [a] to [b]
     * @param fbMax  forward–backward error ceiling in px: a track must go out and come back within
     *   this, else it is dropped
     */
    fun track(
        a: Pyramid,
        b: Pyramid,
        pts: List<Pt>,
        fbMax: Float = 0.6f,
    ): List<Pair> {
        // Sized for the case where every point survives; dropped points just leave it shorter.
        val out = ArrayList<Pair>(pts.size)
        for (p in pts) {
            val fw = one(a, b, p.x, p.y) ?: continue              // patch textureless / search left the frame
            val bw = one(b, a, fw.first, fw.second) ?: continue
            // Distance from the start to where the backward track lands: start (10, 10) and return
            // (10.3, 10.4) give 0.5 px, kept under the 0.6 default.
            val err = hypot((bw.first - p.x).toDouble(), (bw.second - p.y).toDouble())
            if (err > fbMax) continue                             // forward–backward mismatch — drop it
            // Keeps the original start and the forward end; the backward end only serves the
            // check.
            out += Pair(p.x, p.y, fw.first, fw.second)
        }
        return out
    }

    class Pair(val x0: Float, val y0: Float, val x1: Float, val y1: Float)

    private const val R = 4                                       // patch is (2R+1)² = 9×9
    private const val ITER = 10
    private const val MIN_EIG = 1e-5f                            // the textureless guard

    /** Track one point base→next by pyramidal Lucas–Kanade; null if unsolvable or out of frame. */
    private fun one(base: Pyramid, next: Pyramid, x0: Float, y0: Float): kotlin.Pair<Float, Float>? {
        val n = min(base.levels.size, next.levels.size)
        var dx = 0f; var dy = 0f
        var lvl = n - 1
        while (lvl >= 0) {
            val a = base.levels[lvl]; val b = next.levels[lvl]
            // Level scale is 1/2^lvl, so at level 2 the point (40, 20) sits at (10, 5).
            val s = 1f / (1 shl lvl)
            val ax = x0 * s; val ay = y0 * s
            // The centre needs a 1 px margin; patch samples past the edge are clamped by Grey.at.
            if (ax < 1f || ay < 1f || ax > a.w - 2 || ay > a.h - 2) return null

            // Gradient matrix of the patch in the base image (constant over the refinement).
            val patch = FloatArray(81); val gx = FloatArray(81); val gy = FloatArray(81)
            var gxx = 0f; var gxy = 0f; var gyy = 0f
            var k = 0
            for (oy in -R..R) for (ox in -R..R) {
                val sx = ax + ox; val sy = ay + oy
                val ix = 0.5f * (a.at(sx + 1f, sy) - a.at(sx - 1f, sy))
                val iy = 0.5f * (a.at(sx, sy + 1f) - a.at(sx, sy - 1f))
                patch[k] = a.at(sx, sy); gx[k] = ix; gy[k] = iy
                gxx += ix * ix; gxy += ix * iy; gyy += iy * iy
                k++
            }
            val det = gxx * gyy - gxy * gxy
            val tr = gxx + gyy
            val diff = gxx - gyy
            // Smaller eigenvalue of the 2×2 gradient matrix, averaged per pixel; 81 must equal
            // (2R+1)².
            val minEig = (tr * 0.5f - sqrt(max(0f, diff * diff * 0.25f + gxy * gxy))) / 81f
            if (minEig < MIN_EIG || abs(det) < 1e-12f) return null  // textureless — would slide

            // Newton-refine the displacement between the two frames at this level.
            for (it in 0 until ITER) {
                var bx = 0f; var by = 0f; k = 0
                for (oy in -R..R) for (ox in -R..R) {
                    val it2 = patch[k] - b.at(ax + ox + dx, ay + oy + dy)
                    bx += gx[k] * it2; by += gy[k] * it2; k++
                }
                // Solves G·d = b with the explicit 2×2 inverse, which is why det must be non-zero.
                val ddx = (gyy * bx - gxy * by) / det
                val ddy = (-gxy * bx + gxx * by) / det
                dx += ddx; dy += ddy
                // Stops once a step falls under 0.01 px at this level.
                if (abs(ddx) < 0.01f && abs(ddy) < 0.01f) break
            }
            if (ax + dx < 0f || ay + dy < 0f || ax + dx > b.w - 1 || ay + dy > b.h - 1) return null
            // Level 0 is full resolution, so dx, dy are already in base pixels.
            if (lvl <= 0) return kotlin.Pair(x0 + dx, y0 + dy)
            dx *= 2f; dy *= 2f                                      // scale into the next-finer level
            lvl--
        }
        return null
    }
}
