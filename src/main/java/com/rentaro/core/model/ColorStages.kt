/*
 * Measures colour statistics of RGBA frames and turns stored grading parameters into tone tables,
 * 3x3 RGB matrices and offsets. pixelStats produces the statistics that the other functions start
 * from: correctionValues derives nine slider values from it, matchTransfer derives a matrix and
 * offset from two of them (poolStats merges several first), and autoSample derives per-time
 * levels. autoTrack smooths those samples into an AutoStage, which autoTable interpolates at a
 * given time. correctionMaps and matchAt scale stored stage values by the stage strength k, which
 * is on a 0..100 scale. Rounding goes through jsRound so that halves round upward.
 */
package com.rentaro.core.model

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ColorStages {
    /**
     * mean is RGB in 0..1, cov is the row-major 3x3 population covariance, lp holds luma at the
     * 0.5%, 5%, 50%, 95% and 99.5% points, chroma is the mean channel spread, and grey is an
     * estimated neutral colour.
     */
    class PixelStats(
        val mean: DoubleArray,
        val cov: DoubleArray,
        val lp: DoubleArray,
        val lumaMean: Double,
        val lumaStd: Double,
        val chroma: Double,
        val grey: DoubleArray,
    )

    // Expects 4 bytes per pixel (RGBA); alpha is ignored.
    fun pixelStats(px: ByteArray, w: Int, h: Int): PixelStats {
        /**
         * px must hold at least 4*n bytes. When n is zero every mean below is 0/0, which is NaN.
         */
        val n = w * h
        val sq = DoubleArray(6)
        var sr = 0.0; var sg = 0.0; var sb = 0.0; var sl = 0.0; var sl2 = 0.0; var sc = 0.0
        var kr = 0.0; var kg = 0.0; var kb = 0.0; var kn = 0
        val hist = IntArray(256)
        var p = 0
        while (p < n) {
            val i = p shl 2
            val R = (px[i].toInt() and 0xff) / 255.0
            val G = (px[i + 1].toInt() and 0xff) / 255.0
            val B = (px[i + 2].toInt() and 0xff) / 255.0
            sr += R; sg += G; sb += B
            sq[0] += R * R; sq[1] += G * G; sq[2] += B * B
            sq[3] += R * G; sq[4] += R * B; sq[5] += G * B
            val y = 0.299 * R + 0.587 * G + 0.114 * B
            sl += y; sl2 += y * y
            // y never exceeds 1, so the bin index is at most 255; min only guards the top end. For
            // example, y = 0.5 lands in bin floor(128.0) = 128.
            hist[min(255, jsRound(y * 255.0))]++
            val s = max(R, max(G, B)) - min(R, min(G, B))
            // The spread between the largest and smallest channel serves as a per-pixel chroma
            // measure.
            sc += s
            // Near-neutral mid-tone pixels feed the grey estimate.
            if (s < 0.12 && y > 0.15 && y < 0.95) { kr += R; kg += G; kb += B; kn++ }
            p++
        }
        val mr = sr / n; val mg = sg / n; val mb = sb / n
        /**
         * E[XY] - E[X]E[Y] for each channel pair, so the matrix is symmetric.
         */
        val cov = doubleArrayOf(
            sq[0] / n - mr * mr, sq[3] / n - mr * mg, sq[4] / n - mr * mb,
            sq[3] / n - mr * mg, sq[1] / n - mg * mg, sq[5] / n - mg * mb,
            sq[4] / n - mr * mb, sq[5] / n - mg * mb, sq[2] / n - mb * mb,
        )
        val lumaMean = sl / n
        /**
         * Rounding can make the variance slightly negative, so it is floored at 0 before sqrt.
         */
        val lumaStd = sqrt(max(0.0, sl2 / n - lumaMean * lumaMean))
        val chroma = sc / n
        val pct = doubleArrayOf(
            percentile(n, hist, 0.005),
            percentile(n, hist, 0.05),
            percentile(n, hist, 0.5),
            percentile(n, hist, 0.95),
            percentile(n, hist, 0.995),
        )
        /**
         * Neutral pixels are used only when more than 1% of the frame qualifies (more than 100 of
         * 10000 pixels); otherwise the mean colour stands in for grey.
         */
        val grey = if (kn > 0.01 * n) doubleArrayOf(kr / kn, kg / kn, kb / kn)
                   else doubleArrayOf(mr, mg, mb)
        return PixelStats(doubleArrayOf(mr, mg, mb), cov, pct, lumaMean, lumaStd, chroma, grey)
    }

    /**
     * Walks the cumulative histogram and returns the first bin whose count reaches q*n, divided by
     * 255. For example, with n = 1000 and q = 0.05 it returns the first bin at which 50 pixels
     * have been counted.
     */
    private fun percentile(n: Int, hist: IntArray, q: Double): Double {
        val target = q * n
        var acc = 0
        for (v in 0..255) {
            acc += hist[v]
            if (acc >= target) return v / 255.0
        }
        return 1.0
    }

    /**
     * Gives each entry equal weight. The mean is the average of the means, and the covariance is
     * the average within-entry covariance plus the spread of the entry means around the pooled
     * mean. Percentiles, luma, chroma and grey are copied from the first entry only. An empty list
     * gives null.
     */
    fun poolStats(st: List<PixelStats>): PixelStats? {
        if (st.isEmpty()) return null
        val k = st.size
        val mean = DoubleArray(3) { i -> st.sumOf { it.mean[i] } / k }
        val cov = DoubleArray(9)
        for (s in st) for (i in 0..2) for (j in 0..2) {
            cov[i * 3 + j] += (s.cov[i * 3 + j] + (s.mean[i] - mean[i]) * (s.mean[j] - mean[j])) / k
        }
        val s0 = st[0]
        return PixelStats(mean, cov, s0.lp, s0.lumaMean, s0.lumaStd, s0.chroma, s0.grey)
    }

    /**
     * Default strength for autoTrack, on the same 0..100 scale as other k values.
     */
    const val DEFAULT_K = 80f

    private fun clamp(v: Double, a: Double, b: Double) = min(b, max(a, v))

    const val COLOR_SAMPLE_WIDTH = 160

    /**
     * Evenly spaced timestamps starting at fromMs, at least 40 ms apart, none later than toMs - 40
     * (but never before fromMs). For example, 0..1000 with count 5 gives 0, 200, 400, 600, 800.
     */
    fun colorSampleTimes(fromMs: Long, toMs: Long, count: Int): List<Long> {
        val span = max(1L, toMs - fromMs)
        val end = max(fromMs, toMs - 40)
        val step = max(40.0, span.toDouble() / max(1, count))
        val out = ArrayList<Long>()
        var t = fromMs.toDouble()
        // The +1 lets a sample that floating-point stepping lands just past end still be included.
        while (t <= end + 1) { out.add(min(t, end.toDouble()).let { roundToLongJs(it) }); t += step }
        return out
    }

    /**
     * One sample per 250 ms, kept between 4 and 120; a 10 s range gives 40.
     */
    fun autoSampleCount(fromMs: Long, toMs: Long): Int =
        min(120, max(4, jsRound((toMs - fromMs) / 250.0)))

    /**
     * Each value is a statistic's distance from a target, scaled, clamped to -50..50 and rounded
     * to 0.1. For example, lumaMean 0.38 gives (0.48 - 0.38) * 140 = 14.0. There are nine values,
     * the count correctionMaps and sanitizeCorrect require.
     */
    fun correctionValues(s: PixelStats): List<Double> {
        val p1 = s.lp[0]
        val p5 = s.lp[1]
        val p95 = s.lp[3]
        val p99 = s.lp[4]
        val raw = listOf(
            clamp((0.48 - s.lumaMean) * 140, -50.0, 50.0),
            clamp((0.21 - s.lumaStd) * 180, -50.0, 50.0),
            clamp((0.90 - p95) * 160, -50.0, 50.0),
            clamp((0.07 - p5) * 260, -50.0, 50.0),
            clamp((0.20 - s.chroma) * 200, -50.0, 50.0),
            clamp(((s.grey[0] + s.grey[2]) / 2 - s.grey[1]) * 200, -50.0, 50.0),
            clamp((s.grey[2] - s.grey[0]) * 160, -50.0, 50.0),
            clamp((0.97 - p99) * 160, -50.0, 50.0),
            clamp((0.02 - p1) * 200, -50.0, 50.0),
        )
        return raw.map { jsRound(it * 10) / 10.0 }
    }


    /**
     * table is a 256-entry tone curve on 0..1, wb is a row-major RGB matrix, and sat is a
     * saturation factor; a null part means no change.
     */
    class CorrectMaps(val table: DoubleArray, val wb: DoubleArray?, val sat: Double?)

    // Row-major 3x3 matrix product.
    fun mm(a: DoubleArray, b: DoubleArray): DoubleArray {
        val out = DoubleArray(9)
        for (i in 0..2) for (j in 0..2) for (k in 0..2) out[i * 3 + j] += a[i * 3 + k] * b[k * 3 + j]
        return out
    }

    // Row-major 3x3 matrix times a 3-vector.
    fun mv(a: DoubleArray, v: DoubleArray): DoubleArray {
        val out = DoubleArray(3)
        for (i in 0..2) out[i] = a[i * 3] * v[0] + a[i * 3 + 1] * v[1] + a[i * 3 + 2] * v[2]
        return out
    }

    private val RGB2XYZ = doubleArrayOf(0.4124564, 0.3575761, 0.1804375, 0.2126729, 0.7151522, 0.0721750, 0.0193339, 0.1191920, 0.9503041)
    private val XYZ2RGB = doubleArrayOf(3.2404542, -1.5371385, -0.4985314, -0.9692660, 1.8760108, 0.0415560, 0.0556434, -0.2040259, 1.0572252)
    private val BRAD = doubleArrayOf(0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367, 0.0389, -0.0685, 1.0296)
    private val BRAD_INV = doubleArrayOf(0.9869929, -0.1470543, 0.1599627, 0.4323053, 0.5183603, 0.0492912, -0.0085287, 0.0400428, 0.9684867)

    // White point (Y = 1) on the Planckian locus for the given temperature, shifted by tint along v in CIE 1960 uv.
    private fun whiteXYZ(temp: Double, tint: Double): DoubleArray {
        // The temperature is clamped to the range of the fits. x0 is a cubic in 1/T split at 4000
        // K, and y0 is a cubic in x0 split at 2222 K and 4000 K.
        val tt = clamp(temp, 1667.0, 25000.0)
        val x0 = if (tt <= 4000) -2.661239e08 / tt.pow(3) - 234358.9 / tt.pow(2) + 877.6956 / tt + 0.17991
                 else -3.0258469e09 / tt.pow(3) + 2.1070379e06 / tt.pow(2) + 222.6347 / tt + 0.24039
        val y0 = when {
            tt <= 2222 -> -1.1063814 * x0.pow(3) - 1.3481102 * x0.pow(2) + 2.18555832 * x0 - 0.20219683
            tt <= 4000 -> -0.9549476 * x0.pow(3) - 1.37418593 * x0.pow(2) + 2.09137015 * x0 - 0.16748867
            else -> 3.081758 * x0.pow(3) - 5.8733867 * x0.pow(2) + 3.75112997 * x0 - 0.37001483
        }
        // Converts xy to CIE 1960 u,v, adds tint to v, then converts back to xy.
        val denom = -2.0 * x0 + 12.0 * y0 + 3.0
        val u = x0 * 4.0 / denom
        val v = 6.0 * y0 / denom + tint
        val x = 3 * u / (2 * u - 8 * v + 4)
        val y = 2 * v / (2 * u - 8 * v + 4)
        return doubleArrayOf(x / y, 1.0, (1 - x - y) / y)
    }

    /**
     * Returns null for a missing stage, k <= 0, a value count other than nine, or when the result
     * would change nothing.
     */
    fun correctionMaps(c: CorrectStage?): CorrectMaps? {
        if (c == null || c.k <= 0f || c.v.size != 9) return null
        val strength = c.k / 100.0
        // Each slider maps to x * 0.03 * strength, except saturation, which maps to x * 0.01 *
        // strength. At k = 100, a slider at 50 gives 1.5 (clamped to 1.0) and saturation at 50
        // gives 0.5.
        val o = c.v.mapIndexed { i, x -> clamp(x * (if (i == 4) 0.4 else 1.2) / 50 / 0.8 * strength, -1.0, 1.0) }
        val lumaGamma = o[0]; val sigmoid = o[1]; val shadows = o[2]; val highlights = o[3]
        val saturate = o[4]; val tint = o[5]; val temperature = o[6]
        val lift = o[7]; val gain = o[8]

        // Steps run in a fixed order (sigmoid, shadows, highlights, lift/gain, luma gamma) and
        // each clamps to 0..1, so reordering them changes the curve.
        val t = DoubleArray(256)
        for (i in 0..255) {
            var x = i / 255.0
            if (isActive(sigmoid)) {
                // k0 below 1 flattens linearly around 0.435; for example, sigmoid -0.5 gives k0
                // 0.8 and maps 1 to 0.887. Above 1, a logistic curve rescaled to keep 0 at 0 and 1
                // at 1 is used.
                val k0 = 1 + if (sigmoid <= 0) sigmoid * 0.4 else sigmoid * 0.6
                val curved = if (k0 <= 1) (x - 0.435) * k0 + 0.435
                    else {
                        val steep = exp(8.33 * k0 - 12.16) + k0 * 5.82 - 1.72
                        (logistic(steep, x) - logistic(steep, 0.0)) /
                            (logistic(steep, 1.0) - logistic(steep, 0.0))
                    }
                x = clamp(curved, 0.0, 1.0)
            }
            if (isActive(shadows)) {
                // sh is a polynomial in the shadows value. Both the power and the correction term
                // vanish at x = 0 and x = 1, so the endpoints stay fixed.
                val sh = 1 + shadows * 0.503 + shadows.pow(2) * 0.183 + shadows.pow(3) * 0.147 +
                    shadows.pow(4) * 0.067
                val inv = 1 - x
                val inv2 = inv * inv
                x = clamp(1 - inv.pow(sh) - (sh - 1) * (inv2 - inv * inv2), 0.0, 1.0)
            }
            if (isActive(highlights)) {
                // Mirror of the shadows step, with sign-flipped odd terms; the endpoints are again
                // fixed.
                val hl = 1 - highlights * 0.503 + highlights.pow(2) * 0.183 - highlights.pow(3) * 0.147 +
                    highlights.pow(4) * 0.067
                x = clamp(x.pow(hl) + (hl - 1) * (x * x) * (1 - x), 0.0, 1.0)
            }
            if (isActive(lift) || isActive(gain)) {
                // Linearly maps input [bot, upper] to output [top, lower]. With lift 0.4 and gain
                // 0 this gives x / 0.8. The 1e-6 floor stops a division by zero.
                val upper = if (lift >= 0) 1 - lift * 0.5 else 1.0
                val lower = if (lift >= 0) 1.0 else 1 + lift * 0.5
                val bot = if (gain >= 0) 0.0 else -0.5 * gain
                val top = if (gain >= 0) gain * 0.5 else 0.0
                x = clamp(top + (lower - top) / max(1e-6, upper - bot) * (x - bot), 0.0, 1.0)
            }
            if (isActive(lumaGamma)) {
                // The pieces meet at 0.7, where both give 0.21. A positive ascent raises the
                // exponent on 1 - x and brightens: 0.5 gives ascent 0.15, exponent 1.75, and maps
                // 0.5 to about 0.703. A negative ascent gives an exponent below 1 and darkens.
                val ascent = when {
                    lumaGamma <= 0 -> lumaGamma
                    lumaGamma <= 0.7 -> lumaGamma * 0.3
                    else -> lumaGamma * 0.6333 - 0.2333
                }
                x = clamp(1 - (1 - x).pow(if (ascent > 0) 1 + ascent * 5.0 else 1 / (1 - ascent * 2.5)), 0.0, 1.0)
            }
            t[i] = x
        }

        val wb = if (isActive(temperature) || isActive(tint)) {
            // temperature 0 gives 6500, 1 gives 2776 and -1 gives 11976. The tint shift works out
            // to 0.01 * tint.
            val src = 6500.0 - 1970 * temperature + 876 * temperature.pow(2) - 2630 * temperature.pow(3)
            var wg = whiteXYZ(src, 0.0001 * (tint * 100))
            wg = mv(BRAD, wg)
            var wf = whiteXYZ(6500.0, 0.0)
            wf = mv(BRAD, wf)
            // Diagonal scaling by the ratio of the shifted white to the 6500 white in BRAD space,
            // applied between the forward and inverse matrices.
            val adapt = doubleArrayOf(wg[0] / wf[0], 0.0, 0.0, 0.0, wg[1] / wf[1], 0.0, 0.0, 0.0, wg[2] / wf[2])
            mm(XYZ2RGB, mm(BRAD_INV, mm(adapt, mm(BRAD, RGB2XYZ))))
        } else null
        // After the clamp, the factor ranges from 0 to 2.
        val sat = if (isActive(saturate)) 1 + saturate else null

        // The tolerance is 1/512, half of one 8-bit step.
        val identity = t.withIndex().all { (idx, v) -> kotlin.math.abs(v - (idx / 255.0)) < 0.001953125 }
        if (identity && wb == null && sat == null) return null
        return CorrectMaps(t, wb, sat)
    }

    /**
     * Parameters smaller than this count as zero and skip their step.
     */
    private fun isActive(v: Double) = kotlin.math.abs(v) >= 1e-5
    /**
     * Centred on 0.435, the same pivot as the linear branch of the sigmoid.
     */
    private fun logistic(k: Double, x: Double) = 1 / (1 + exp(-k * (x - 0.435)))

    /**
     * Row-major. Each row is s times the identity plus (1 - s) times the luma weights; the weights
     * sum to 1, so every row does too and greys are unchanged. s = 1 is the identity, and s = 0
     * sets every channel to luma.
     */
    fun satMatrix(s: Double): DoubleArray {
        val lum = doubleArrayOf(0.20854, 0.702086, 0.089374)
        val m = DoubleArray(9)
        for (k in 0..8) {
            val i = k / 3; val j = k % 3
            m[k] = (if (i == j) s else 0.0) + (1 - s) * lum[j]
        }
        return m
    }

    /**
     * Rows give the Y, Cb and Cr weights; YCC_INV maps back to RGB.
     */
    private val YCC = doubleArrayOf(0.299, 0.587, 0.114, -0.168736, -0.331264, 0.5, 0.5, -0.418688, -0.081312)
    private val YCC_INV = doubleArrayOf(1.0, 0.0, 1.402, 1.0, -0.344136, -0.714136, 1.0, 1.772, 0.0)

    // Mean and standard deviation of the stats projected onto YCbCr axis i.
    private fun axisStats(stats: PixelStats, i: Int): Pair<Double, Double> {
        // The mean projects as w·mean and the variance as wᵀΣw. The 1e-8 floor keeps the standard
        // deviation at least 1e-4, so the ratio in matchTransfer stays finite.
        val w = YCC.copyOfRange(i * 3, i * 3 + 3)
        val mu = w[0] * stats.mean[0] + w[1] * stats.mean[1] + w[2] * stats.mean[2]
        val Sw = mv(stats.cov, w)
        val `var` = w[0] * Sw[0] + w[1] * Sw[1] + w[2] * Sw[2]
        return mu to sqrt(max(1e-8, `var`))
    }

    // Returns a row-major 3x3 RGB matrix followed by a 3-element RGB offset.
    fun matchTransfer(src: PixelStats, ref: PixelStats): List<Double> {
        // Per-axis ratio of reference to source spread, clamped to 0.7..1.4; for example, 0.2 /
        // 0.1 = 2 becomes 1.4.
        val scale = DoubleArray(3) { i ->
            clamp(axisStats(ref, i).second / axisStats(src, i).second, 0.7, 1.4)
        }
        val d = doubleArrayOf(scale[0], 0.0, 0.0, 0.0, scale[1], 0.0, 0.0, 0.0, scale[2])
        // Scaling is done in YCbCr and wrapped back to RGB.
        val mRGB = mm(YCC_INV, mm(d, YCC))
        // The offset moves the scaled source mean on each axis onto the reference mean; it is then
        // converted to RGB.
        val rgbBias = DoubleArray(3) { i -> axisStats(ref, i).first - scale[i] * axisStats(src, i).first }
        val b = mv(YCC_INV, rgbBias)
        // Nine matrix entries then three offsets: the 12 values matchAt checks for.
        return mRGB.toList() + b.toList()
    }

    /**
     * Up to t = 0.8 a smoothstep eases from 0 to 0.8, so k = 40 gives 0.4. Above that it rises
     * linearly to 1.0 at k = 100.
     */
    fun matchAmount(k: Double): Double {
        val t = clamp(k / 100, 0.0, 1.0)
        if (t <= 0.8) {
            val u = clamp(t / 0.8, 0.0, 1.0)
            return 0.8 * u * u * (3 - 2 * u)
        }
        val u = (1 - t) / 0.2
        return 0.8 * u + (1 - u) * 1.0
    }

    /**
     * Diagonal entries (indices 0, 4 and 8) blend from 1 toward the stored value, while
     * off-diagonals and offsets scale from 0. For example, with amount 0.5 a diagonal of 1.2
     * becomes 1.1.
     */
    fun matchAt(m: MatchStage?): Pair<DoubleArray, DoubleArray>? {
        if (m == null || m.k <= 0f || m.m.size != 12) return null
        val mt = matchAmount(m.k.toDouble())
        val M = DoubleArray(9)
        for (k in 0..8) {
            val v = m.m[k]
            M[k] = if (k % 4 == 0) 1 + (v - 1) * mt else v * mt
        }
        val bias = DoubleArray(3) { i -> m.m[i + 9] * mt }
        return M to bias
    }

    /**
     * Control points (input, output) on 0..255, in increasing input order as sCurve's scan
     * requires.
     */
    private val AUTO_S = arrayOf(
        0 to 0, 16 to 10, 32 to 29, 64 to 63, 128 to 127,
        192 to 194, 224 to 229, 240 to 245, 255 to 255,
    )

    /**
     * Linear interpolation between control points; x = 0.5 gives 126.5 / 255.
     */
    private fun sCurve(x: Double): Double {
        val xi = x * 255
        for (i in 1..AUTO_S.lastIndex)
            if (xi <= AUTO_S[i].first) {
                val (x0, y0) = AUTO_S[i - 1]; val (x1, y1) = AUTO_S[i]
                return (y0 + (xi - x0) / (x1 - x0) * (y1 - y0)) / 255
            }
        return 1.0
    }

    class AutoSample(val t: Long, val lo: Double, val hi: Double, val g: Double)

    fun autoSample(t: Long, s: PixelStats): AutoSample {
        val p1 = s.lp[0]
        val p50 = s.lp[2]
        val p99 = s.lp[4]
        /**
         * The black point is 60% of the 0.5% luma, at most 0.12. The white point moves 60% of the
         * way toward the 99.5% luma and is at least 0.85.
         */
        val lo = clamp(p1 * 0.6, 0.0, 0.12)
        val hi = clamp(1 - (1 - p99) * 0.6, 0.85, 1.0)
        val mid0 = clamp((p50 - lo) / max(0.05, hi - lo), 0.05, 0.95)
        /**
         * gamma0 makes mid0^gamma0 = 0.48, and only 55% of it is applied. For example, mid0 0.3
         * gives gamma0 about 0.61 and gamma about 0.785.
         */
        val gamma0 = clamp(ln(0.48) / ln(mid0), 0.6, 1.6)
        val gamma = 1 + (gamma0 - 1) * 0.55
        return AutoSample(t, lo, hi, gamma)
    }

    /**
     * Returns null for no samples. Times are kept as given, and autoTable's forward scan needs
     * them ascending.
     */
    fun autoTrack(samples: List<AutoSample>, k: Float = DEFAULT_K): AutoStage? {
        if (samples.isEmpty()) return null
        val times = samples.map { it.t }
        // Weighted moving average over up to three neighbours on each side.
        fun smooth(get: (AutoSample) -> Double): List<Double> =
            samples.indices.map { i ->
                var sv = 0.0; var sw = 0.0
                for (j in max(0, i - 3)..min(samples.size - 1, i + 3)) {
                    // Weights are 1, 1/2, 1/3 and 1/4 by distance, normalised by sw so that edge
                    // samples with fewer neighbours still average correctly. Results are rounded
                    // to four decimals.
                    val w = 1.0 / (abs(i - j) + 1)
                    sv += get(samples[j]) * w; sw += w
                }
                jsRound(sv / sw * 10000) / 10000.0
            }
        return AutoStage(k, times, smooth { it.lo }, smooth { it.hi }, smooth { it.g })
    }

    /**
     * i1 is the last key at or before t. Before the first key u clamps to 0, and after the last
     * key i2 equals i1, so the end values hold.
     */
    fun autoTable(a: AutoStage?, t: Double): DoubleArray? {
        if (a == null || a.k <= 0f || a.t.isEmpty()) return null
        var i1 = 0
        while (i1 < a.t.size - 1 && a.t[i1 + 1] <= t) i1++
        val i2 = min(a.t.size - 1, i1 + 1)
        // Equal times would divide by zero, so u is 0 there.
        val u = if (a.t[i2] > a.t[i1])
            clamp((t - a.t[i1]) / (a.t[i2] - a.t[i1]), 0.0, 1.0) else 0.0
        val lo = a.lo[i1] + (a.lo[i2] - a.lo[i1]) * u
        val hi = a.hi[i1] + (a.hi[i2] - a.hi[i1]) * u
        val gm = a.g[i1] + (a.g[i2] - a.g[i1]) * u
        val str = a.k / 100.0
        // Each of the 64 entries normalises y into lo..hi, applies gamma and the S-curve, then
        // blends with y by k/100. For example, y = 0.5 with lo 0, hi 1, gamma 1 and k 80 gives
        // about 0.4969.
        return DoubleArray(64) { i ->
            val y = i / 63.0
            clamp(y + (sCurve(clamp((y - lo) / max(0.05, hi - lo), 0.0, 1.0).pow(gm)) - y) * str, 0.0, 1.0)
        }
    }

    const val MATCH_SAMPLE_COUNT = 8

    /**
     * k is clamped to 0..100 and rounded to a whole number; values are clamped to ±50 and rounded
     * to 0.1. A count other than nine gives null.
     */
    fun sanitizeCorrect(c: CorrectStage): CorrectStage? {
        if (c.v.size != 9) return null
        return CorrectStage(c.k.coerceIn(0f, 100f).roundToInt().toFloat(),
            c.v.map { jsRound(it.coerceIn(-50.0, 50.0) * 10) / 10.0 })
    }

    // Rounds half up, like JavaScript's Math.round.
    fun jsRound(v: Double): Int = floor(v + 0.5).toInt()
    /**
     * Same half-up rule for Long: 2.5 gives 3 and -2.5 gives -2.
     */
    private fun roundToLongJs(v: Double): Long = floor(v + 0.5).toLong()

}
