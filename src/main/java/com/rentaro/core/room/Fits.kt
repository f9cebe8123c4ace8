/*
 * Fits 2D motion models to point correspondences, where each pair maps (x0, y0) to (x1, y1). A
 * closed-form least-squares similarity and a normalized DLT homography are each wrapped in a
 * seeded RANSAC loop. Each round fits a random minimal sample, and the sample with the largest
 * inlier set wins. The winner is refitted on its inliers, the inliers are recounted, and the model
 * is refitted once more. Fixed seeds make results repeatable for the same input.
 */
package com.rentaro.core.room

import java.util.Random
import kotlin.math.sqrt

object Fits {
    /**
     * Least-squares similarity over the pairs listed in idx, computed on centroid-centred
     * coordinates. Returns null with fewer than two pairs or when the source points all coincide.
     */
    fun sim(pairs: List<Flow.Pair>, idx: List<Int> = pairs.indices.toList()): Sim? {
        if (idx.size < 2) return null
        var mx = 0.0; var my = 0.0; var mu = 0.0; var mv = 0.0
        for (i in idx) { val p = pairs[i]; mx += p.x0; my += p.y0; mu += p.x1; mv += p.y1 }
        val n = idx.size.toDouble(); mx /= n; my /= n; mu /= n; mv /= n
        var a = 0.0; var bb = 0.0; var den = 0.0
        for (i in idx) {
            val p = pairs[i]; val x0 = p.x0 - mx; val y0 = p.y0 - my; val x1 = p.x1 - mu; val y1 = p.y1 - mv
            // a sums dot products and bb cross products of centred source and target vectors, and
            // den sums squared source spread. Example: (1,0)→(0,1) and (-1,0)→(0,-1) give a = 0,
            // bb = 2, den = 2, so A = 0, B = 1.
            a += x0 * x1 + y0 * y1; bb += x0 * y1 - y0 * x1; den += x0 * x0 + y0 * y0
        }
        if (den < 1e-9) return null
        val A = a / den; val B = bb / den
        // The translation sends the source centroid (mx, my), after the rotation-scale part, onto
        // the target centroid (mu, mv).
        return Sim(A, B, mu - (A * mx - B * my), mv - (B * mx + A * my))
    }

    /**
     * model is the final fit and inliers is its inlier count out of total pairs. error is the RMS
     * residual over those inliers.
     */
    class Result<T>(val model: T, val inliers: Int, val total: Int, val error: Double)

    /**
     * Indices of pairs whose mapped source point lies within Euclidean distance tol of its target.
     */
    private inline fun inliers(pairs: List<Flow.Pair>, tol: Double, f: (Double, Double) -> DoubleArray): List<Int> =
        pairs.indices.filter { i -> val p = pairs[i]; val q = f(p.x0.toDouble(), p.y0.toDouble()); kotlin.math.hypot(q[0] - p.x1, q[1] - p.y1) <= tol }

    private inline fun rms(pairs: List<Flow.Pair>, idx: List<Int>, f: (Double, Double) -> DoubleArray): Double {
        // An empty index list gives NaN rather than a division by zero.
        if (idx.isEmpty()) return Double.NaN; var s = 0.0
        for (i in idx) { val p = pairs[i]; val q = f(p.x0.toDouble(), p.y0.toDouble()); s += (q[0] - p.x1) * (q[0] - p.x1) + (q[1] - p.y1) * (q[1] - p.y1) }
        return sqrt(s / idx.size)
    }

    fun simRansac(pairs: List<Flow.Pair>, tol: Double, rounds: Int = 120, seed: Long = 7L): Result<Sim>? {
        if (pairs.size < 3) return null
        val rng = Random(seed)
        var best = emptyList<Int>()
        repeat(rounds) {
            val i0 = rng.nextInt(pairs.size); var i1 = rng.nextInt(pairs.size)
            // Shifts a repeated index to the next one, wrapping around, so the two sampled pairs
            // differ.
            if (i1 == i0) i1 = (i1 + 1) % pairs.size
            val s = sim(pairs, listOf(i0, i1)) ?: return@repeat
            // Skips sample fits whose scale differs from 1 by more than 0.5.
            if (kotlin.math.abs(s.scale - 1.0) > 0.5) return@repeat
            val inl = inliers(pairs, tol, s::map)
            // The strict comparison keeps the earliest round on ties.
            if (inl.size > best.size) best = inl
        }
        if (best.size < 3) return null
        val ref = sim(pairs, best) ?: return null
        // Refits on the recounted inliers and falls back to ref if that fit fails.
        val inl = inliers(pairs, tol, ref::map); val model = sim(pairs, inl) ?: ref
        return Result(model, inl.size, pairs.size, rms(pairs, inl, model::map))
    }

    // --- homography: normalized DLT (solves h via 8x8 least squares, h33 = 1) ---
    private fun norm(ps: List<DoubleArray>): Pair<DoubleArray, Double> {
        var mx = 0.0; var my = 0.0
        for (p in ps) { mx += p[0]; my += p[1] }; mx /= ps.size; my /= ps.size
        var d = 0.0; for (p in ps) d += kotlin.math.hypot(p[0] - mx, p[1] - my); d /= ps.size
        // Scales so the mean distance from the centroid becomes sqrt(2); a mean distance of 4
        // gives s ≈ 0.354. Coincident points keep scale 1.
        val s = if (d > 1e-12) sqrt(2.0) / d else 1.0
        return doubleArrayOf(mx, my) to s
    }

    /**
     * Fits with h33 fixed at 1 in normalized coordinates. Returns null for fewer than four pairs,
     * a singular system or an unscalable result.
     */
    fun homography(pairs: List<Flow.Pair>, idx: List<Int> = pairs.indices.toList()): Homography? {
        if (idx.size < 4) return null
        val (c0, s0) = norm(idx.map { doubleArrayOf(pairs[it].x0.toDouble(), pairs[it].y0.toDouble()) })
        val (c1, s1) = norm(idx.map { doubleArrayOf(pairs[it].x1.toDouble(), pairs[it].y1.toDouble()) })
        val ata = Array(8) { DoubleArray(8) }; val atb = DoubleArray(8)
        for (i in idx) {
            val p = pairs[i]
            val x0 = (p.x0 - c0[0]) * s0; val y0 = (p.y0 - c0[1]) * s0
            val x1 = (p.x1 - c1[0]) * s1; val y1 = (p.y1 - c1[1]) * s1
            // Each pair gives two linear equations, such as x1·(h31·x0 + h32·y0 + 1) = h11·x0 +
            // h12·y0 + h13. These rows accumulate into the normal equations.
            val rx = doubleArrayOf(x0, y0, 1.0, 0.0, 0.0, 0.0, -x1 * x0, -x1 * y0)
            val ry = doubleArrayOf(0.0, 0.0, 0.0, x0, y0, 1.0, -y1 * x0, -y1 * y0)
            for (a in 0..7) {
                for (b in 0..7) ata[a][b] += rx[a] * rx[b] + ry[a] * ry[b]
                atb[a] += rx[a] * x1 + ry[a] * y1
            }
        }
        val h8 = solve(ata, atb) ?: return null
        val hn = doubleArrayOf(h8[0], h8[1], h8[2], h8[3], h8[4], h8[5], h8[6], h8[7], 1.0)
        // denormalize: H = inv(T1) * Hn * T0
        val t0 = doubleArrayOf(s0, 0.0, -s0 * c0[0], 0.0, s0, -s0 * c0[1], 0.0, 0.0, 1.0)
        // Built directly as the inverse of the target normalization, so no matrix inversion is
        // needed.
        val t1 = doubleArrayOf(1 / s1, 0.0, c1[0], 0.0, 1 / s1, c1[1], 0.0, 0.0, 1.0)
        val hm = mul(t1, mul(hn, t0))
        // Rejects a bottom-right entry near zero, since the final division would blow up.
        if (kotlin.math.abs(hm[8]) < 1e-12) return null
        return Homography(DoubleArray(9) { hm[it] / hm[8] })
    }

    fun homographyRansac(pairs: List<Flow.Pair>, tol: Double, rounds: Int = 200, seed: Long = 11L): Result<Homography>? {
        if (pairs.size < 6) return null
        val rng = Random(seed); var best = emptyList<Int>()
        repeat(rounds) {
            // Draws four distinct indices, because the set drops repeats.
            val sample = mutableSetOf<Int>(); while (sample.size < 4) sample.add(rng.nextInt(pairs.size))
            val m = homography(pairs, sample.toList()) ?: return@repeat
            val inl = inliers(pairs, tol, m::map)
            if (inl.size > best.size) best = inl
        }
        if (best.size < 6) return null
        val ref = homography(pairs, best) ?: return null
        val inl = inliers(pairs, tol, ref::map); val model = homography(pairs, inl) ?: ref
        return Result(model, inl.size, pairs.size, rms(pairs, inl, model::map))
    }

    /**
     * Row-major 3x3 product a·b.
     */
    private fun mul(a: DoubleArray, b: DoubleArray) = DoubleArray(9) { i -> val r = i / 3; val c = i % 3
        a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c] }

    /** Gaussian elimination with partial pivoting. */
    fun solve(m: Array<DoubleArray>, v: DoubleArray): DoubleArray? {
        // Works on copies, so the caller's matrix and vector stay unchanged.
        val n = v.size; val a = Array(n) { m[it].copyOf() }; val b = v.copyOf()
        for (i in 0 until n) {
            var p = i; for (r in i + 1 until n) if (kotlin.math.abs(a[r][i]) > kotlin.math.abs(a[p][i])) p = r
            // A near-zero best pivot means the matrix is singular to working precision.
            if (kotlin.math.abs(a[p][i]) < 1e-12) return null
            a[p] = a[i].also { a[i] = a[p] }; b[p] = b[i].also { b[i] = b[p] }
            for (r in i + 1 until n) { val f = a[r][i] / a[i][i]; if (f == 0.0) continue
                for (c in i until n) a[r][c] -= f * a[i][c]; b[r] -= f * b[i] }
        }
        // Back substitution on the upper-triangular result.
        val x = DoubleArray(n); for (i in n - 1 downTo 0) { var s = b[i]; for (c in i + 1 until n) s -= a[i][c] * x[c]; x[i] = s / a[i][i] }
        return x
    }
}
