/*
 * Turns pixel buffers into per-frame measurements and turns those measurements into slider
 * suggestions and camera paths. Each buffer is read at four bytes per pixel, and only the first
 * three bytes are used, as red, green and blue. FrameStats lists feed autoAdjust, colorMatch,
 * deflickerGains and sceneCuts. Planes from lumaPlane feed estimateShift and estimateMotion, whose
 * Motion results cameraPath sums into a CamRaw that stabilizeLevel smooths into a CamPath. Subject
 * samples drive the reframe, track and movement solvers, and smartMotion combines a CamMotion
 * basis with its subject track. Several solvers expect samples in ascending time order.
 */
package com.rentaro.core.ai

import com.rentaro.core.model.CamLock
import com.rentaro.core.model.CamMotion
import com.rentaro.core.model.CamPath
import com.rentaro.core.model.CamRaw
import com.rentaro.core.model.MoveSubject
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Image analysis and camera-path solvers: frame stats, auto-adjust, colour matching,
 * de-flicker gains, luminance planes, motion estimation and path solves.
 * Rounding uses floor(x + 0.5) throughout.
 */
object Analysis {

    // ───────────────── small helpers ─────────────────
    fun clamp(v: Double, lo: Double, hi: Double): Double = max(lo, min(hi, v))
    /**
     * Rounds halves toward positive infinity, so jr(2.5) is 3 and jr(-2.5) is -2. Paired with a
     * scale factor it rounds to fixed decimals: jr(x * 10000) / 10000 keeps four places.
     */
    fun jr(v: Double): Double = floor(v + 0.5)
    /**
     * Slider suggestions go through this so they round the same way as every path value.
     */
    private fun roundValue(v: Double): Double = jr(v)
    private fun sq(v: Double): Double = sqrt(v)

    // ───────────────── per-frame statistics ─────────────────

    class FrameStats(
        val t: Double,
        val mean: DoubleArray,   // [r,g,b] mean 0..1
        val luma: Double,        // luminance of the mean colour 0..1
        val p02: Double, val p50: Double, val p98: Double, // luminance percentiles
        val sat: Double,         // mean (max-min)/255
        val hist: FloatArray,    // 64-bin quantized colour histogram, normalized
    )

    /**
     * The buffer must hold at least 4·w·h bytes. One pass sums the channels and the per-pixel
     * spread, counts a 256-bin histogram of luma from the 0..255 values and counts the 64-bin
     * colour histogram. Percentiles are read from the luma counts afterwards.
     */
    fun frameStats(px: ByteArray, w: Int, h: Int, t: Double): FrameStats {
        val n = w * h
        var sr = 0.0; var sg = 0.0; var sb = 0.0; var ssat = 0.0
        // The Rec. 709 weights sum to one, so a truncated luma of 0..255 bytes always indexes
        // within the 256 bins.
        val lumB = IntArray(256)
        val hist64 = FloatArray(64)
        var p = 0
        for (i in 0 until n) {
            val r = px[p].toInt() and 255; val g = px[p + 1].toInt() and 255; val b = px[p + 2].toInt() and 255
            p += 4
            sr += r; sg += g; sb += b
            lumB[(0.2126 * r + 0.7152 * g + 0.0722 * b).toInt()]++
            ssat += (max(r, max(g, b)) - min(r, min(g, b))).toDouble()
            // Keeps the top two bits of each channel and packs them as r·16 + g·4 + b. For
            // example, r=200, g=100, b=30 gives 3, 1 and 0, which is bin 52.
            hist64[((r shr 6) shl 4) or ((g shr 6) shl 2) or (b shr 6)]++
        }
        // Turns counts into fractions of the pixel count, so histograms from frames of different
        // sizes compare directly in sceneCuts.
        for (i in 0 until 64) hist64[i] = hist64[i] / max(1, n).toFloat()
        val r = sr / n / 255; val g = sg / n / 255; val b = sb / n / 255
        // Returns the first luma bin, scaled to 0..1, at which the running count reaches q·n. With
        // n = 100 and q = 0.02 that is the bin holding the second-darkest pixel.
        fun pct(q: Double): Double {
            val target = q * n; var cum = 0
            for (i in 0 until 256) {
                cum += lumB[i]
                if (cum >= target) return i / 255.0
            }
            return 1.0
        }
        // luma here weights the mean colour, so it is an average and not a percentile. sat divides
        // the mean spread by 255 to give 0..1.
        return FrameStats(
            t, doubleArrayOf(r, g, b), 0.2126 * r + 0.7152 * g + 0.0722 * b,
            pct(0.02), pct(0.5), pct(0.98), ssat / n / 255, hist64,
        )
    }

    /**
     * Per-field means across a list of FrameStats.
     */
    private class Avg(val r: Double, val g: Double, val b: Double, val p02: Double, val p50: Double, val p98: Double, val sat: Double)

    /**
     * Each field is the arithmetic mean over the frames. An empty list gives all zeros, because
     * inv uses max(1, size) and no terms are added.
     */
    private fun average(st: List<FrameStats>): Avg {
        val inv = 1.0 / max(1, st.size)
        var r = 0.0; for (s in st) r += s.mean[0] * inv
        var g = 0.0; for (s in st) g += s.mean[1] * inv
        var b = 0.0; for (s in st) b += s.mean[2] * inv
        var p02 = 0.0; for (s in st) p02 += s.p02 * inv
        var p50 = 0.0; for (s in st) p50 += s.p50 * inv
        var p98 = 0.0; for (s in st) p98 += s.p98 * inv
        var sat = 0.0; for (s in st) sat += s.sat * inv
        return Avg(r, g, b, p02, p50, p98, sat)
    }

    /**
     * Maps a colour ratio to temperature slider units: q = 1 gives 0, and q = 0.8 gives -0.2 /
     * 0.304 · 100 ≈ -65.8.
     */
    private fun temperatureFor(q: Double): Double = ((q - 1) / (q * 0.18 + 0.16)) * 100
    /**
     * A green gain of 1 gives 0. Gains above 1 give negative tint, so 1.05 gives -50.
     */
    private fun tintFor(gGain: Double): Double = ((1 - gGain) / 0.1) * 100
    /**
     * Converts a brightness gain to stops, divides by 1.2 and scales by 100, so a gain of 2 gives
     * about 83.3. Gains below 0.05 are floored first, which keeps ln finite.
     */
    private fun exposureFor(gain: Double): Double = (ln(max(0.05, gain)) / ln(2.0) / 1.2) * 100

    /**
     * Suggests slider deltas from the averaged stats. Keys are added in a fixed order and only
     * when they pass their thresholds. The exposure chosen first is fed back into the contrast,
     * blacks, whites and highlights estimates.
     */
    fun autoAdjust(st: List<FrameStats>): Map<String, Float> {
        if (st.isEmpty()) return emptyMap()
        val a = average(st)
        val out = LinkedHashMap<String, Double>()
        // The 0.02 floors keep the ratios below finite on black frames.
        val g = max(0.02, a.g); val r = max(0.02, a.r); val b = max(0.02, a.b)
        // (g/r)/(g/b) reduces to b/r. With r = 0.5 and b = 0.4, q = 0.8 gives -65.8 · 0.45 ≈
        // -29.6, which is clamped to -25.
        val dTemp = clamp(temperatureFor((g / r) / (g / b)) * 0.45, -25.0, 25.0)
        // A green-heavy frame with r = b = 0.4 and g = 0.5 gives 0.8^0.4 ≈ 0.915, then (1 - 0.915)
        // / 0.1 · 100 ≈ 85, which is clamped to 20.
        val dTint = clamp(tintFor((((r + b) / 2) / g).pow(0.4)), -20.0, 20.0)
        if (abs(dTemp) >= 3) out["temperature"] = roundValue(dTemp)
        if (abs(dTint) >= 3) out["tint"] = roundValue(dTint)
        // The gain that brings the median to 0.46 is capped by the gain that keeps p98 near
        // 1.15·0.99. With p50 = 0.23 and p98 = 0.6, the result is min(2^0.7 ≈ 1.62, 1.90) = 1.62,
        // which exposureFor maps to about 58.
        val exposure = min((0.46 / max(0.04, a.p50)).pow(0.7), max(1.0, 0.99 / max(0.05, a.p98) * 1.15))
        val dExp = clamp(exposureFor(exposure), -60.0, 60.0)
        if (abs(dExp) >= 3) out["exposure"] = roundValue(dExp)
        // the rounded exposure that is applied (0 when it was too small to keep)
        val applied = out["exposure"] ?: 0.0
        // Predicts a percentile after the exposure that was kept, using the inverse of
        // exposureFor's mapping, and caps the result at 0..1. With 58 applied, the factor is
        // 2^0.696 ≈ 1.62.
        val adj = { x: Double -> clamp(x * 2.0.pow((applied / 100) * 1.2), 0.0, 1.0) }
        val spread = adj(a.p98) - adj(a.p02)
        // A predicted spread of 0.5 gives (0.82 / 0.5 - 1) · 70 = 44.8, which is capped at 35.
        if (spread < 0.72) out["contrast"] = roundValue(clamp(((0.82 / max(0.2, spread) - 1) * 70), 0.0, 35.0))
        // Raised blacks give a negative value: an adjusted p02 of 0.1 gives -(0.07 · 380) ≈ -27.
        if (adj(a.p02) > 0.07) out["blacks"] = roundValue(-clamp(((adj(a.p02) - 0.03) * 380), 0.0, 60.0))
        // An adjusted p98 of 0.8 gives 0.14 · 260 = 36.4, which rounds to 36.
        if (adj(a.p98) < 0.88) out["whites"] = roundValue(clamp(((0.94 - adj(a.p98)) * 260), 0.0, 45.0))
        val lift = 2.0.pow((applied / 100) * 1.2)
        // The highlights test uses the unclamped product, because adj caps at 1 and so could never
        // exceed 1.02.
        if (a.p98 * lift > 1.02) out["highlights"] = roundValue(-clamp(((a.p98 * lift - 0.97) * 220), 0.0, 50.0))
        // A mean saturation of 0.1 gives 0.14 · 130 = 18.2, which is capped at 18.
        if (a.sat < 0.2) out["saturation"] = roundValue(clamp(((0.24 - a.sat) * 130), 0.0, 18.0))
        // drop entries that rounded to zero
        return out.filterValues { it != 0.0 }.mapValues { it.value.toFloat() }
    }

    // ───────────────── colour match (measured, frame-by-frame) ─────────────────

    fun colorMatch(src: List<FrameStats>, ref: List<FrameStats>): Map<String, Float> {
        // Returns an empty map when either side has no frames.
        if (src.isEmpty() || ref.isEmpty()) return emptyMap()
        val S = average(src); val R = average(ref)
        fun nr(v: Double): Double = max(0.02, v)
        // The green terms cancel, leaving the source red/blue ratio.
        val ratio = (nr(S.r) / nr(S.g)) / (nr(S.b) / nr(S.g))
        // q is the reference red/blue ratio over the source's. A warmer reference with q = 1.2
        // gives 0.2 / 0.376 · 100 ≈ 53.
        val dTemp = clamp(temperatureFor((nr(R.r) / nr(R.g)) / (nr(R.b) / nr(R.g)) / ratio), -60.0, 60.0)
        // This is above 1 when the reference is greener than the source, relative to its red/blue
        // mean, which makes tintFor negative.
        val tintRatio = (nr(R.g) / ((nr(R.r) + nr(R.b)) / 2)) / (nr(S.g) / ((nr(S.r) + nr(S.b)) / 2))
        val dTint = clamp(tintFor(tintRatio), -50.0, 50.0)
        // A reference median of 0.5 against a source median of 0.25 is a gain of 2, about 83,
        // which is clamped to 80.
        val dExp = clamp(exposureFor(nr(R.p50) / nr(S.p50)), -80.0, 80.0)
        // A reference spread of 0.8 against a source spread of 0.6 gives (1.333 - 1) · 90 = 30.
        // The source spread is floored at 0.1.
        val dCont = clamp((((R.p98 - R.p02) / max(0.1, S.p98 - S.p02) - 1) * 90), -50.0, 50.0)
        val dSat = clamp((R.sat / max(0.02, S.sat) - 1) * 80, -80.0, 60.0)
        // Deltas are kept from magnitude 2 here, whereas autoAdjust keeps them from 3.
        val out = LinkedHashMap<String, Float>()
        if (abs(dTemp) >= 2) out["temperature"] = roundValue(dTemp).toFloat()
        if (abs(dTint) >= 2) out["tint"] = roundValue(dTint).toFloat()
        if (abs(dExp) >= 2) out["exposure"] = roundValue(dExp).toFloat()
        if (abs(dCont) >= 2) out["contrast"] = roundValue(dCont).toFloat()
        if (abs(dSat) >= 2) out["saturation"] = roundValue(dSat).toFloat()
        return out
    }

    /** De-flicker gains: per-frame luma multipliers toward the local average over
     * ±windowMs/2, clamped to 0.7..1.3. */
    fun deflickerGains(st: List<FrameStats>, windowMs: Double = 900.0): Pair<List<Long>, List<Double>> {
        // Returns parallel lists: frame times rounded to whole numbers and one gain per frame. The
        // window scans assume st is sorted by t.
        val ev = ArrayList<Long>(); val gain = ArrayList<Double>()
        for (i in st.indices) {
            var sum = 0.0; var count = 0
            // The backward scan starts at i itself, so count is at least 1.
            var j = i; while (j >= 0 && st[i].t - st[j].t <= windowMs / 2) { sum += st[j].luma; count++; j-- }
            j = i + 1; while (j < st.size && st[j].t - st[i].t <= windowMs / 2) { sum += st[j].luma; count++; j++ }
            ev += jr(st[i].t).toLong()
            // A frame with luma 0.4 in a window averaging 0.5 gets gain 1.25, rounded to four
            // decimals. The 0.01 floor keeps dark frames finite.
            gain += jr(clamp(((sum / count) / max(0.01, st[i].luma)), 0.7, 1.3) * 10000) / 10000
        }
        return ev to gain
    }

    // ───────────────── luminance plane + block sampler + optical flow ─────────────────

    fun gridLuma(px: ByteArray, w: Int, h: Int, cols: Int = FLICKER_COLS, rows: Int = FLICKER_ROWS): DoubleArray {
        // Each pixel falls into one cell by its proportional position, and each cell averages
        // linear-light luminance after sRGB decoding through SRGB_TO_LINEAR.
        val sum = DoubleArray(cols * rows); val cnt = IntArray(cols * rows)
        for (y in 0 until h) {
            // With h = 100 and rows = 5, y = 19 maps to cell row 0 and y = 20 to row 1. The min
            // keeps the index below rows.
            val gy = min(rows - 1, floor(y / h.toDouble() * rows).toInt())
            for (x in 0 until w) {
                val gx = min(cols - 1, floor(x / w.toDouble() * cols).toInt())
                val idx = gy * cols + gx; val p = (y * w + x) shl 2
                sum[idx] += SRGB_TO_LINEAR[px[p].toInt() and 255] * 0.2126 + SRGB_TO_LINEAR[px[p + 1].toInt() and 255] * 0.7152 + SRGB_TO_LINEAR[px[p + 2].toInt() and 255] * 0.0722
                cnt[idx]++
            }
        }
        // Cells that receive no pixels, which happens when the image is smaller than the grid,
        // report 0.
        return DoubleArray(cols * rows) { if (cnt[it] > 0) sum[it] / cnt[it] else 0.0 }
    }

    /** Luminance plane (0..255) for the motion analyzer. */
    fun lumaPlane(px: ByteArray, w: Int, h: Int): FloatArray {
        // Uses the same weights as frameStats on the encoded bytes, not the linear values used by
        // gridLuma. The output holds one 0..255 value per pixel, laid out row by row.
        val out = FloatArray(w * h)
        var p = 0
        for (i in 0 until w * h) {
            out[i] = ((px[p].toInt() and 255) * 0.2126 + (px[p + 1].toInt() and 255) * 0.7152 + (px[p + 2].toInt() and 255) * 0.0722).toFloat()
            p += 4
        }
        return out
    }

    /** Builds a half-resolution plane (2×2 box average) for the pyramid search. */
    private fun half(a: FloatArray, w: Int, h: Int): Triple<FloatArray, Int, Int> {
        // An odd last column or row is dropped, so 7×5 becomes 3×2.
        val w2 = w shr 1; val h2 = h shr 1; val out = FloatArray(w2 * h2)
        for (y in 0 until h2) {
            val r0 = (y shl 1) * w; val r1 = r0 + w
            for (x in 0 until w2) {
                val x2 = x shl 1
                out[y * w2 + x] = (a[r0 + x2] + a[r0 + x2 + 1] + a[r1 + x2] + a[r1 + x2 + 1]) / 4f
            }
        }
        return Triple(out, w2, h2)
    }

    /** Mean absolute difference for a candidate shift, margins trimmed, subsampled by 2. */
    private fun sad(a: FloatArray, b: FloatArray, w: Int, h: Int, dx: Int, dy: Int): Double {
        // The margin is 12 % of each side plus the shift's size, which keeps the shifted index in
        // b inside the plane. For w = 320 and dx = -5, mx = 39 + 5 = 44.
        val mx = ceil(w * 0.12).toInt() + abs(dx); val my = ceil(h * 0.12).toInt() + abs(dy)
        var sum = 0.0; var n = 0; var y = my
        while (y < h - my) { var x = mx; while (x < w - mx) { sum += abs(a[y * w + x] - b[(y + dy) * w + x + dx]); n++; x += 2 }; y += 2 }
        // Returns infinity when the margins leave no samples, so that shift can never win.
        return if (n > 0) sum / n else Double.POSITIVE_INFINITY
    }

    /** Global translation between two frames: a full search on half-resolution planes,
     * then a ±1 px refinement at full resolution. Shifts are in px. */
    fun estimateShift(a: FloatArray, b: FloatArray, w: Int, h: Int, max: Int = 16): Pair<Int, Int> {
        // Both planes are halved, and the half-size dimensions are taken from a.
        val (aH, w2, h2) = half(a, w, h); val (bH, _, _) = half(b, w, h)
        // max = 16 gives ±8 at half resolution, which covers ±16 px at full size.
        val cs = ceil((max / 2.0)).toInt()
        var best: Pair<Int, Int> = 0 to 0; var bs = Double.POSITIVE_INFINITY
        // Rows are scanned first, from the most negative shift. Because only a strictly lower
        // score replaces best, ties keep the earliest candidate.
        for (ys in -cs..cs) for (xs in -cs..cs) {
            val s = sad(aH, bH, w2, h2, xs, ys); if (s < bs) { bs = s; best = xs to ys }
        }
        var bx = best.first shl 1; var by = best.second shl 1
        // Resetting the score means full-resolution errors are compared only with each other and
        // never with half-resolution ones.
        bs = Double.POSITIVE_INFINITY
        // the refinement window is centred on the doubled coarse shift
        val cx0 = bx; val cy0 = by
        var ys = cy0 - 1
        while (ys <= cy0 + 1) {
            var xs = cx0 - 1
            while (xs <= cx0 + 1) {
                val s = sad(a, b, w, h, xs, ys); if (s < bs) { bs = s; bx = xs; by = ys }
                xs++
            }
            ys++
        }
        // The result (dx, dy) is the shift at which pixel (x, y) of a best matches pixel (x + dx,
        // y + dy) of b.
        return bx to by
    }

    /** Gaussian smoothing of (t, value) samples — irregular-spacing safe.
     * sigmaMs <= 0 returns a copy. */
    fun smooth(t: List<Double>, v: List<Double>, sigmaMs: Double): List<Double> {
        if (sigmaMs <= 0) return v.toList()
        val n = v.size
        return List(n) { i ->
            var acc = 0.0; var wsum = 0.0
            for (j in 0 until n) {
                // Samples farther than 3σ are skipped. t and v must have the same length. Every
                // output scans all n samples.
                val z = (t[j] - t[i]) / sigmaMs; if (z < -3 || z > 3) continue
                val g = exp(-0.5 * z * z); acc += v[j] * g; wsum += g
            }
            // wsum is never 0, because j = i gives z = 0 and weight 1.
            acc / wsum
        }
    }

    /**
     * dx and dy are in pixels. cameraPath treats da as radians, and ds is the fitted scale term.
     */
    class Motion(val dx: Double, val dy: Double, val da: Double, val ds: Double)

    /** 2-D motion (translation + rotation + scale) between two frames: block matching on a
     * grid of patches around the global shift, then a least-squares similarity fit that is
     * refitted on its inliers. */
    fun estimateMotion(a: FloatArray, b: FloatArray, w: Int, h: Int, max: Int = 16): Motion {
        /**
         * The global shift comes first, and each patch is searched within ±3 px of it.
         */
        val coarse = estimateShift(a, b, w, h, max)
        val gx = coarse.first; val gy = coarse.second
        /**
         * A 1280×720 frame gives patches of 80 px with a half-size of 40.
         */
        val pSize = maxOf(8, jr(min(w, h) / 9.0).toInt()); val patchR = pSize / 2.0
        val pts = ArrayList<MotionPoint>()
        /**
         * Rows follow the aspect: 5 · 720 / 1280 = 2.81 rounds to 3, giving a 5×3 grid of patches.
         */
        val COLS = 5; val ROWS = maxOf(3, jr(ROWS_F * h / w.toDouble()).toInt()); val SEARCH = 3
        /**
         * The 7×7 error table is reused for every patch and filled row by row in dy, then dx.
         */
        val errs = DoubleArray((2 * SEARCH + 1) * (2 * SEARCH + 1))
        var gy0 = 0
        while (gy0 < ROWS) { var gx0 = 0
            while (gx0 < COLS) {
                // Places each patch's top-left corner so that the patch centre lands on its grid
                // cell's centre: for column 0 at w = 1280 that is 128 - 40 = 88.
                val cx = jr(((gx0 + 0.5) / COLS) * w - patchR).toInt()
                val cy = jr(((gy0 + 0.5) / ROWS) * h - patchR).toInt()
                // Skips patches whose search window, moved by the global shift, would come within
                // one pixel of the border, so every read index stays in range.
                if (cx - SEARCH - abs(gx) < 1 || cy - SEARCH - abs(gy) < 1 || cx + pSize + SEARCH + abs(gx) >= w - 1 || cy + pSize + SEARCH + abs(gy) >= h - 1) { gx0++; continue }
                var bdx = 0; var bdy = 0; var bs0 = Double.POSITIVE_INFINITY; var sum = 0.0
                for (dy in -SEARCH..SEARCH) {
                    for (dx in -SEARCH..SEARCH) {
                        var s = 0.0; var yy = 0
                        while (yy < pSize) { var xx = 0
                            // Sums the absolute differences over every second pixel of the patch
                            // in both directions.
                            while (xx < pSize) { s += abs(a[(cy + yy) * w + cx + xx] - b[(cy + yy + gy + dy) * w + cx + xx + gx + dx]); xx += 2 }
                            yy += 2 }
                        errs[(dy + SEARCH) * (2 * SEARCH + 1) + dx + SEARCH] = s; sum += s
                        if (s < bs0) { bs0 = s; bdx = dx; bdy = dy }
                    }
                }
                // The best error must be below 60 % of the mean over all 49 candidates, otherwise
                // the match is not distinct enough to keep.
                if (bs0 > (sum / errs.size) * 0.6) { gx0++; continue } // weak/flat patch
                // A neighbour outside the ±3 window comes back null, which leaves that axis
                // without a sub-pixel correction.
                val ex0 = estimateMotionErr(SEARCH, errs, bdx - 1, bdy); val ex1 = estimateMotionErr(SEARCH, errs, bdx + 1, bdy)
                val ey0 = estimateMotionErr(SEARCH, errs, bdx, bdy - 1); val ey1 = estimateMotionErr(SEARCH, errs, bdx, bdy + 1)
                var sx = 0.0; var sy = 0.0
                if (ex0 != null && ex1 != null) sx = clamp(estimateMotionSub(ex0, bs0, ex1), -0.5, 0.5)
                if (ey0 != null && ey1 != null) sy = clamp(estimateMotionSub(ey0, bs0, ey1), -0.5, 0.5)
                // Positions are stored relative to the image centre, so the fit's rotation and
                // scale act about the centre. The motion is the global shift plus the integer and
                // sub-pixel refinements.
                pts += MotionPoint(cx + pSize / 2.0 - w / 2.0, cy + pSize / 2.0 - h / 2.0, gx + bdx + sx, gy + bdy + sy)
                gx0++
            }
            gy0++
        }
        // fit all patches, then refit on the inliers when enough remain
        var best = estimateMotionFit(pts)
        if (best != null) {
            val fit = best
            // Inliers are patches that the first fit predicts to within 1.2 px. The refit needs at
            // least 4 of them, and otherwise the first fit stands.
            val sub = pts.filter { estimateMotionRes(fit, it) < 1.2 }
            if (sub.size >= 4) best = estimateMotionFit(sub) ?: best
        }
        /**
         * Without a fit, meaning fewer than 4 patches or coincident positions, only the global
         * translation is reported. Rotation and scale are clamped to ±0.05.
         */
        return if (best == null) Motion(gx.toDouble(), gy.toDouble(), 0.0, 0.0)
        else Motion(best.tx, best.ty, clamp(best.th, -0.05, 0.05), clamp(best.s, -0.05, 0.05))
    }

    private fun estimateMotionErr(SEARCH: Int, errs: DoubleArray, x: Int, y: Int): Double? {
        if (x < -SEARCH || x > SEARCH || y < -SEARCH || y > SEARCH) return null
        return errs[(y + SEARCH) * (2 * SEARCH + 1) + x + SEARCH]
    }

    /** Sub-pixel offset of a parabola through three error samples. */
    private fun estimateMotionSub(m1: Double, c: Double, p1: Double): Double {
        // With errors of 10, 4 and 6, denom = 8 and the offset is 4 · 0.5 / 8 = 0.25 toward the
        // lower neighbour. A flat or inverted triple returns 0.
        val denom = m1 - 2 * c + p1; if (denom > 1e-6) return (m1 - p1) * 0.5 / denom; return 0.0
    }

    /** Least-squares similarity fit (translation, scale, rotation) of the patch motions. */
    private fun estimateMotionFit(sub: List<MotionPoint>): Fit? {
        // Models dx = tx + s·x - th·y and dy = ty + s·y + th·x, and solves it in closed form from
        // centred sums. At least 4 points are needed.
        val m = sub.size
        if (m < 4) return null
        var sxx = 0.0; var syy = 0.0; var ex = 0.0; var ey = 0.0; var axx = 0.0; var ays = 0.0; var dxc = 0.0
        for (p in sub) { sxx += p.x; syy += p.y; ex += p.dx; ey += p.dy; axx += p.x * p.x + p.y * p.y; ays += p.x * p.dx + p.y * p.dy }
        for (p in sub) dxc += p.x * p.dy - p.y * p.dx
        val n = m.toDouble()
        val mx = sxx / n; val my = syy / n
        // denom is the combined variance of the positions. It nears zero when all the points sit
        // together, and then no fit is returned.
        val denom = axx / n - mx * mx - my * my
        if (denom < 1e-6) return null
        val mdx = ex / n; val mdy = ey / n
        // A becomes the scale term s and B the rotation term th, matching Fit's order (tx, ty, s,
        // th).
        val A = (ays / n - mx * mdx - my * mdy) / denom
        val B = (dxc / n - (mx * mdy - my * mdx)) / denom
        // The translation is whatever the mean motion leaves after scale and rotation are applied
        // about the mean position.
        return Fit(mdx - A * mx + B * my, mdy - my * A - mx * B, A, B)
    }

    /**
     * Euclidean distance in pixels between a point's measured motion and the fit's prediction at
     * that point.
     */
    private fun estimateMotionRes(fit: Fit, p: MotionPoint): Double =
        hypot(p.dx - (fit.tx + fit.s * p.x - fit.th * p.y), p.dy - (fit.ty + fit.s * p.y + fit.th * p.x))

    private class MotionPoint(val x: Double, val y: Double, val dx: Double, val dy: Double)
    private class Fit(val tx: Double, val ty: Double, val s: Double, val th: Double)
    /**
     * Base row count per unit of h/w used by estimateMotion.
     */
    private val ROWS_F = 5.0

    /**
     * Decodes each sRGB byte to linear light with the standard piecewise curve, looked up once per
     * channel in gridLuma.
     */
    private val SRGB_TO_LINEAR = DoubleArray(256) { i ->
        val v = i / 255.0; if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    // ───────────────── stabilization presets + base transforms ─────────────────

    class StabLevel(val id: String, val name: String, val sigmaMs: Double, val maxZoom: Double, val maxDeg: Double, val level: Int)

    /**
     * sigmaMs sets the path smoothing, maxZoom caps the cover zoom, maxDeg clamps the rotation
     * correction, and level is passed on to the CamPath.
     */
    val STABILIZE_LEVELS = listOf(
        StabLevel("rec", "Recommended", 1000.0, 1.28, 3.8, 50),
        StabLevel("min", "Minimum cut", 250.0, 1.035, 0.8, 0),
        StabLevel("max", "Most stable", 2200.0, 1.29, 4.3, 100),
    )

    /** Stabilization at a preset level: smoothed corrections, scaled down so the cover zoom
     * stays within the level's maximum. */
    fun stabilizeLevel(t: List<Long>, raw: CamRaw, id: String, aspect: Double): CamPath {
        /**
         * An unknown id makes first throw NoSuchElementException.
         */
        val lv = STABILIZE_LEVELS.first { it.id == id }
        val tD = t.map { it.toDouble() }
        /**
         * Each correction is the smoothed path minus the raw path, on all four channels.
         */
        val sx = smooth(tD, raw.x, lv.sigmaMs); val sy = smooth(tD, raw.y, lv.sigmaMs)
        val sr = smooth(tD, raw.a, lv.sigmaMs); val sz = smooth(tD, raw.z, lv.sigmaMs)
        /**
         * Always at least 1 whatever the orientation, so 9/16 gives 1.778.
         */
        val aspectF = max(aspect, 1.0 / max(0.05, aspect))
        /**
         * Returns the zoom that hides the correction scaled by s. Rotation adds cos + sin·aspectF,
         * offsets shrink the usable width by twice the larger offset, and a gain below 1 raises
         * the zoom further.
         */
        fun cov(rot: Double, dx: Double, dy: Double, gain: Double, s: Double): Double {
            val th = abs(rot * s) * Math.PI / 180
            return (cos(th) + sin(th) * aspectF) / (1 - 2 * max(abs(dx * s), abs(dy * s))) / min(1.0, gain)
        }
        val xs = mutableListOf<Double>(); val ys = mutableListOf<Double>(); val rots = mutableListOf<Double>()
        val gains = mutableListOf<Double>(); val zf = mutableListOf<Double>()
        for (i in t.indices) {
            var px = sx[i] - raw.x[i]; var py = sy[i] - raw.y[i]
            var pr = clamp(sr[i] - raw.a[i], -lv.maxDeg, lv.maxDeg)
            val gain = exp(sz[i] - raw.z[i])
            var k = 1.0
            // With no rotation and offsets of 0.15, k = 1 needs 1 / 0.7 ≈ 1.43, which is above the
            // 1.28 of rec. Stepping down by 0.05 stops near k = 0.70, where 1 / 0.79 ≈ 1.27.
            while (k > 0 && cov(pr, px, py, gain, k) > lv.maxZoom) k -= 0.05
            k = max(0.0, k)
            val need = cov(pr, px, py, gain, 1.0)
            xs += px * k; ys += py * k; rots += pr * k; gains += gain
            // Records the unscaled need, capped at maxZoom; a non-positive need counts as 1.
            zf += if (need > 0) min(lv.maxZoom, need) else 1.0
        }
        // zoom need: max over ±400 ms, smoothed, then floored at each frame's own need
        val win = ArrayList<Double>()
        /**
         * Takes the largest need within 400 ms on each side, so the zoom starts rising before a
         * shaky stretch. The scan assumes t is ascending.
         */
        for (i in zf.indices) {
            var lo = 1.0; var j = i
            while (j >= 0 && t[i] - t[j] <= 400) { lo = max(lo, zf[j]); j-- }
            j = i; while (j < t.size && t[j] - t[i] <= 400) { lo = max(lo, zf[j]); j++ }
            win += lo
        }
        val lower = smooth(tD, win, 300.0)
        val zFloor = lower.mapIndexed { i, v -> max(v, zf[i]) }
        /**
         * Lowers the scale gain so that zoom times gain stays at or below maxZoom, but never below
         * 1.
         */
        for (i in zFloor.indices) if (zFloor[i] * gains[i] > lv.maxZoom) gains[i] = max(1.0, lv.maxZoom / zFloor[i])
        val bakedZ = zFloor.mapIndexed { i, z -> z * gains[i] }
        /**
         * Offsets become percentages of the frame divided by the total zoom, rounded to three
         * decimals.
         */
        val outX = xs.mapIndexed { i, xxx -> jr(xxx * 100 / (zFloor[i] * gains[i]) * 1000) / 1000 }
        val outY = ys.mapIndexed { i, yyy -> jr(yyy * 100 / (zFloor[i] * gains[i]) * 1000) / 1000 }
        val outZ = bakedZ.map { jr(it * 10000) / 10000 }
        val outR = rots.map { jr(it * 1000) / 1000 }
        /**
         * Echoes the raw path with x, y and z rounded to five decimals and angle to four.
         */
        val rawOut = CamRaw(
            raw.x.map { jr(it * 100000) / 100000 },
            raw.y.map { jr(it * 100000) / 100000 },
            raw.a.map { jr(it * 10000) / 10000 },
            raw.z.map { jr(it * 100000) / 100000 },
        )
        return CamPath("stabilize", t, outX, outY, outZ, outR, lv.level, raw = rawOut)
    }

    // ───────────────── true camera path + path solvers ─────────────────

    /** Cumulative camera-path keyframes from raw optical-flow motions. */
    fun cameraPath(m: List<Motion>, w: Int, h: Int): CamRaw {
        // Sums the motions into an absolute path: x and y as fractions of the frame size, angle in
        // degrees and scale as a plain sum. There is one entry per motion and no leading zero
        // entry.
        var cx = 0.0; var cy = 0.0; var ca = 0.0; var cs = 0.0
        val px = mutableListOf<Double>(); val py = mutableListOf<Double>(); val pa = mutableListOf<Double>(); val ps = mutableListOf<Double>()
        for (M in m) { cx += M.dx / w; cy += M.dy / h; ca += (M.da * 180) / Math.PI; cs += M.ds; px += cx; py += cy; pa += ca; ps += cs }
        return CamRaw(px, py, pa, ps)
    }

    /** Path solver: accumulates per-frame (dx, dy) shifts, smooths them and returns the
     * correction offsets, clamped to what a uniform cover zoom (at most 1.25) can hide. */
    fun stabilizePath(t: List<Long>, dx: List<Double>, dy: List<Double>, w: Int, h: Int, sigmaMs: Double, level: Int = 50): CamPath {
        val xs = mutableListOf<Double>(); val ys = mutableListOf<Double>()
        var sx = 0.0; var sy = 0.0
        for (i in t.indices) { sx += dx[i]; sy += dy[i]; xs += sx; ys += sy }
        val tD = t.map { it.toDouble() }
        val mx = smooth(tD, xs, sigmaMs); val my = smooth(tD, ys, sigmaMs)
        // Corrections are percentages of the frame size, pointing from the raw path toward the
        // smoothed one.
        val rx = xs.mapIndexed { i, xxx -> (mx[i] - xxx) / w * 100 }
        val ry = ys.mapIndexed { i, yyy -> (my[i] - yyy) / h * 100 }
        val peakX = rx.maxOfOrNull { abs(it) / 100.0 } ?: 0.0
        val peakY = ry.maxOfOrNull { abs(it) / 100.0 } ?: 0.0
        // A peak correction of 0.05 gives 1 + 0.05 · 2 · 1.04 = 1.104.
        val zoom = clamp(1.0 + max(0.0, max(peakX, peakY)) * 2.0 * 1.04, 1.0, 1.25)
        // Half of the border that the zoom crops away, as a percentage: a zoom of 1.104 allows
        // ±4.71.
        val maxPx = ((zoom - 1) / 2 / zoom) * 100
        return CamPath(
            "stabilize", t, rx.map { clamp(it, -maxPx, maxPx) }, ry.map { clamp(it, -maxPx, maxPx) },
            t.map { zoom }, level = level,
        )
    }

    /** Scene-cut detection from colour-histogram changes. */
    fun sceneCuts(st: List<FrameStats>, threshold: Double = 0.42, minGapMs: Double = 900.0): List<Long> {
        // Entry 0 is 0, and entry i compares frame i with frame i - 1.
        val d = ArrayList<Double>(); d += 0.0
        for (i in 1 until st.size) {
            var s = 0.0
            for (b in 0 until 64) s += abs(st[i].hist[b] - st[i - 1].hist[b])
            // Half of the L1 distance between two normalised histograms lies in 0..1: 0 for
            // identical histograms and 1 for ones with no bins in common.
            d += s / 2
        }
        val cuts = mutableListOf<Long>()
        for (i in 1 until st.size) {
            // Averages the two differences before and the two after. getOrElse reads indices
            // before 0 or past the end as 0.
            val med = listOf(d.getOrElse(i - 2) { 0.0 }, d.getOrElse(i - 1) { 0.0 }, d.getOrElse(i + 1) { 0.0 }, d.getOrElse(i + 2) { 0.0 }).sum() / 4
            // A jump of 0.6 against neighbours averaging 0.05 clears both 0.42 and 2.2 · 0.05 +
            // 0.05 = 0.16.
            if (d[i] > threshold && d[i] > med * 2.2 + 0.05) {
                val cutT = jr((st[i - 1].t + st[i].t) / 2).toLong()
                // Compared only with the last kept cut, so a candidate closer than minGapMs to it
                // is dropped.
                if (cuts.isEmpty() || cutT - cuts[cuts.size - 1] >= minGapMs) cuts += cutT
            }
        }
        return cuts
    }

    /** Reframe path solver: per-frame crop offset that glides to follow the subject. */
    fun reframePath(subj: List<Subject>, srcAspect: Double, dstAspect: Double, sigmaMs: Double = 900.0): CamPath {
        val t = subj.map { it.t }
        // Zoom is the larger aspect ratio between source and target. 16:9 into 9:16 gives about
        // 3.16, so maxPx = 2.16 / 2 / 3.16 · 100 ≈ 34.2.
        val zoom = max(srcAspect / dstAspect, dstAspect / srcAspect).let { max(1.0, it) }
        // When the source is at least as wide as the target, only x offsets move; otherwise only y
        // offsets move.
        val vertical = srcAspect >= dstAspect
        val cx = subj.map { it.cx }; val cy = subj.map { it.cy }
        val sx = smooth(t, cx, sigmaMs); val sy = smooth(t, cy, sigmaMs)
        // A subject at cx = 0.8 gives -(0.3) · 100 = -30, which is within ±34.2. Vertical offsets
        // aim the subject at 0.42 instead of 0.5.
        val maxPx = ((zoom - 1) / 2 / zoom) * 100
        return CamPath(
            "reframe", t.map { jr(it).toLong() },
            sx.map { if (vertical) clamp(-(it - 0.5) * 100, -maxPx, maxPx) else 0.0 },
            sy.map { if (vertical) 0.0 else clamp(-(it - 0.42) * 100, -maxPx, maxPx) },
            t.map { jr(zoom * 10000) / 10000 },
        )
    }

    class Stability(val id: Int, val label: String, val sigmaMs: Double)
    class Speed(val id: Int, val label: String, val boxesPerSec: Double)
    class Ratio(val id: String, val label: String, val r: Double)

    /**
     * Smoothing sigma for each stability id used by reframeBoxes.
     */
    val REFRAME_STABILITY = listOf(
        Stability(1, "Flexible", 300.0), Stability(2, "Normal", 800.0), Stability(3, "Stable", 2000.0))
    /**
     * Travel speed in crop widths per second, used by reframeBoxesLimit.
     */
    val REFRAME_SPEED = listOf(Speed(0, "Fast", 0.9), Speed(1, "Normal", 0.45), Speed(2, "Slow", 0.2))
    val REFRAME_RATIOS = listOf(
        Ratio("original", "Original ratio", 0.0), Ratio("16:9", "16:9", 16 / 9.0), Ratio("4:3", "4:3", 4 / 3.0),
        Ratio("2.35:1", "2.35:1", 2.35), Ratio("2:1", "2:1", 2.0), Ratio("1.85:1", "1.85:1", 1.85),
        Ratio("9:16", "9:16", 9 / 16.0), Ratio("3:4", "3:4", 3 / 4.0), Ratio("5.8-inch", "5.8-inch", 0.4618226600985222),
        Ratio("1:1", "1:1", 1.0),
    )

    /**
     * The largest move allowed between samples i - 1 and i, with the gap floored at 1 ms. At 0.45
     * per second, a span of 0.316 and a 33 ms gap, that is about 0.0047.
     */
    private fun reframeBoxesLimitStep(boxesPerSec: Double, span: Double, times: List<Double>, i: Int): Double =
        boxesPerSec * span * max(1.0, times[i] - times[i - 1]) / 1000.0

    /** Limits the per-frame travel in both directions and averages the two passes. */
    private fun reframeBoxesLimit(boxesPerSec: Double, times: List<Double>, values: List<Double>, span: Double): List<Double> {
        // Rate-limits forward from the first value and backward from the last value, then averages
        // the two, so neither end lags on its own.
        val a = values.toMutableList(); val b = values.toMutableList()
        for (i in 1 until a.size) a[i] = a[i - 1] + clamp(a[i] - a[i - 1], -reframeBoxesLimitStep(boxesPerSec, span, times, i), reframeBoxesLimitStep(boxesPerSec, span, times, i))
        for (i in b.size - 2 downTo 0) b[i] = b[i + 1] + clamp(b[i] - b[i + 1], -reframeBoxesLimitStep(boxesPerSec, span, times, i + 1), reframeBoxesLimitStep(boxesPerSec, span, times, i + 1))
        return a.mapIndexed { i, v -> (v + b[i]) / 2.0 }
    }

    fun reframeBoxes(subj: List<Subject>, srcAspect: Double, ratio: Double, stability: Int = 2, speed: Int = 1): CamPath {
        val t = subj.map { it.t }
        // ow and oh are the crop window's size as fractions of the source. 16:9 into 9:16 gives ow
        // ≈ 0.316 and oh = 1.
        val ow = min(1.0, ratio / srcAspect); val oh = min(1.0, srcAspect / ratio)
        val sigmaMs = REFRAME_STABILITY.first { it.id == stability }.sigmaMs
        // Follows the subject only on an axis that is actually cropped, and otherwise holds the
        // centre at 0.5.
        val cx = subj.map { if (ow < 1) it.cx else 0.5 }
        // Moves the window centre below the subject by 12 % of the window height, which places the
        // subject above the middle.
        val cy = subj.map { if (oh < 1) it.cy + (0.12 * oh) else 0.5 }
        val sx = smooth(t, cx, sigmaMs); val sy = smooth(t, cy, sigmaMs)
        val sp = REFRAME_SPEED.first { it.id == speed }.boxesPerSec
        val hx = reframeBoxesLimit(sp, t, sx, ow); val hy = reframeBoxesLimit(sp, t, sy, oh)
        return CamPath(
            "reframe", t.map { jr(it).toLong() },
            hx.map { jr(clamp(it, ow / 2, 1 - ow / 2) * 10000) / 10000 },
            hy.map { jr(clamp(it, oh / 2, 1 - oh / 2) * 10000) / 10000 },
            t.map { 1.0 }, level = stability, crop = ratio, src = srcAspect, speed = speed,
        )
    }

    /**
     * Spreads cap indices across 0..n-1 with both ends included: n = 10 and cap = 4 give 0, 3, 6,
     * 9.
     */
    fun evenly(n: Int, cap: Int): List<Int> =
        if (n <= cap) (0 until n).toList()
        else (0 until cap).map { jr(it.toDouble() * (n - 1) / (cap - 1)).toInt() }

    // ───────────────── lock-frame solver ─────────────────

    class LockSample(val t: Double, val cx: Double, val cy: Double, val size: Double)

    fun lockPath(samples: List<LockSample>, refMs: Double, srcAspect: Double, target: String): CamPath {
        /**
         * The sample nearest refMs becomes the reference, and ties keep the earlier one. reduce
         * throws on an empty list.
         */
        val ref = samples.reduce { best, s -> if (abs(s.t - refMs) < abs(best.t - refMs)) s else best }
        return CamPath(
            "track", samples.map { jr(it.t).toLong() },
            samples.map { jr(it.cx * 10000) / 10000 },
            samples.map { jr(it.cy * 10000) / 10000 },
            samples.map { jr(clamp(ref.size / max(0.0001, it.size), 0.4, 2.5) * 10000) / 10000 },
            src = srcAspect,
            lock = CamLock(listOf(ref.cx, ref.cy), target),
        )
    }

    // ───────────────── subject-track path solver ─────────────────

    data class Subject(val t: Double, val cx: Double, val cy: Double, val h: Double)

    fun trackPath(subj: List<Subject>, zoom: Double = 1.5, sigmaMs: Double = 350.0): CamPath {
        val t = subj.map { it.t }
        val cx = subj.map { it.cx }; val cy = subj.map { it.cy }
        val sx = smooth(t, cx, sigmaMs); val sy = smooth(t, cy, sigmaMs)
        /**
         * The mean of an empty list is 0, through the max(1, size) divisor.
         */
        val meanX = sx.sum() / max(1, sx.size); val meanY = sy.sum() / max(1, sy.size)
        // offsets are clamped to ±maxPx so the zoomed crop stays inside the source
        val maxPx = ((zoom - 1) / 2 / zoom) * 100
        /**
         * With zoom 1.5, v = 0.7 and mean 0.6, the offset is -20 + 10 / 1.5 ≈ -13.3, which is
         * within ±16.67.
         */
        fun hold(v: Double, mean: Double): Double = clamp(-(v - 0.5) * 100 + (mean - 0.5) * 100 / zoom, -maxPx, maxPx)
        return CamPath(
            "track", t.map { jr(it).toLong() },
            sx.map { hold(it, meanX) },
            sy.map { hold(it, meanY) },
            t.map { zoom },
            level = jr((zoom - 1) * 100).toInt(),
        )
    }

    // ───────────────── speech-driven camera movement ─────────────────

    /** Camera movement sampled every 100 ms: a gentle push-in across each sentence plus a zoom
     * pulse around each hit, panned toward the nearest subject. */
    fun movementPath(
        fromMs: Double, toMs: Double, sentences: List<Pair<Double, Double>>,
        hits: List<Double>, subj: List<Subject>? = null, level: Double = 50.0,
    ): CamPath {
        // level 50 gives k = 0.5, which scales both the sentence push-in and the hit pulses.
        val k = clamp(level / 100, 0.0, 1.0)
        val ts = ArrayList<Long>(); val xs = ArrayList<Double>(); val ys = ArrayList<Double>(); val zs = ArrayList<Double>()
        var t = fromMs
        // Samples every 100 ms from fromMs, and includes toMs only when it falls on a step.
        while (t <= toMs) {
            val sentence = sentences.firstOrNull { t >= it.first && t <= it.second }
            var z = 1.0
            if (sentence != null) {
                // Eases up to 1 + 0.07k by the end of the sentence. The first sentence containing
                // t wins.
                z = 1 + k * 0.07 * movementEase(clamp((t - sentence.first) / max(1.0, sentence.second - sentence.first), 0.0, 1.0))
            }
            for (hit in hits) {
                val age = t - hit
                // Each pulse rises over the 120 ms before its hit and falls over the 900 ms after
                // it. Overlapping pulses add: at k = 0.5, 60 ms before a hit adds 0.16 · 0.5 · 0.5
                // = 0.04.
                if (age >= -120 && age <= 900) z += 0.16 * k * movementEase(if (age < 0) (age + 120) / 120 else 1 - age / 900)
            }
            val (sx, sy) = subjectNear(subj, t)
            val maxPx = (z - 1) / 2 / z * 100
            ts += jr(t).toLong(); zs += jr(z * 10000) / 10000
            // The pan toward the subject scales with how much the zoom crops, so a zoom of 1 gives
            // no pan.
            val centreScale = 1 - 1 / z
            xs += clamp(-(sx - 0.5) * 100 * centreScale, -maxPx, maxPx)
            ys += clamp(-(sy - 0.5) * 100 * centreScale, -maxPx, maxPx)
            t += 100.0
        }
        return CamPath("movement", ts, xs, ys, zs, level = jr(k * 100).toInt())
    }

    /**
     * Smoothstep; callers pass values already in 0..1.
     */
    private fun movementEase(d: Double): Double = d * d * (3 - 2 * d)

    /** Centre (0..1) of the subject sample closest in time, or (0.5, 0.45) without subjects. */
    private fun subjectNear(list: List<Subject>?, t: Double): Pair<Double, Double> {
        if (list.isNullOrEmpty()) return 0.5 to 0.45
        var best = list[0]
        // Ties keep the earlier-listed sample.
        for (s in list) if (abs(s.t - t) < abs(best.t - t)) best = s
        return best.cx to best.cy
    }

    // ───────────────── manual cinematic camera motion ─────────────────

    /** Event list from beat stresses + action hits, min-gap filtered.
     * beats: (t, w 0..1); actions: (t, w). */
    fun moveEvents(beats: List<Event>, actions: List<Event>, gapMs: Double): Pair<List<Double>, List<Double>> {
        // Sorting latest first means that of two events closer than gapMs, the later one is kept.
        // Weights play no part: with a gap of 300, events at 1000 and 1200 keep only 1200.
        val sorted = (beats + actions).sortedByDescending { it.t }
        val kept = ArrayList<Event>()
        for (ev in sorted) if (kept.all { abs(it.t - ev.t) >= gapMs }) kept += ev
        kept.sortBy { it.t }
        val tms = kept.map { jr(it.t) }
        // Weights are clamped to 0..1 and kept to two decimals.
        val ws = kept.map { jr(clamp(it.w, 0.0, 1.0) * 100) / 100 }
        return tms to ws
    }

    class Event(val t: Double, val w: Double)

    /**
     * Smoothstep with its input clamped, so inputs past either end hold at 0 or 1.
     */
    private fun smartMotionEase(d: Double): Double { val c = clamp(d, 0.0, 1.0); return c * c * (3 - 2 * c) }

    /** Smart Motion path synthesis for the presets zoom / shake / dynamic / soft, sampled every
     * 33 ms. Every knob is 0..100 mapped to a multiplier around neutral 50. Emits scale and
     * rotation too; the subject pan from `basis.subj` is added to the preset motion. */
    fun smartMotion(
        basis: CamMotion, fromMs: Double, toMs: Double, preset: String,
        scale: Int, rot: Int, dist: Int,
    ): CamPath {
        // Each knob at 50 gives a multiplier of 1; 0 turns that channel off and 100 doubles it.
        val kS = scale / 50.0; val kR = rot / 50.0; val kD = dist / 50.0
        val subj = basis.subj
        // Poses for the dynamic preset, cycled by event index.
        val pool = listOf(
            Pose(0.12, 0.0, 0.00, 0.0),    // hard push
            Pose(0.06, -2.5, -0.6, 0.0),   // whip pan left
            Pose(0.08, 0.0, 0.00, 2.2),    // dutch tilt
            Pose(0.06, 2.5, 0.6, -1.2),    // whip pan right
            Pose(0.00, 0.0, 0.00, 0.0),    // pull back
        )
        // A zoom pulse lasts 800 ms, and samples are 33 ms apart.
        val ZOOM_DUR = 800.0; val STEP_MS = 33.0

        val ts = ArrayList<Long>(); val xs = ArrayList<Double>(); val ys = ArrayList<Double>()
        val ss = ArrayList<Double>(); val rs = ArrayList<Double>()
        var idx = 0
        val shakeDur = 500.0; val shakeFreq = 56.548667764616276 // 2π·9
        // The base zoom leaves room for offsets and rotation; at neutral knobs it is 1 + 0.05 +
        // 0.03 + 0.02 = 1.10.
        val base = if (preset == "zoom") 1.02 else 1 + 0.05 * kD + kR * 0.03 + 0.02
        var t = fromMs
        while (t <= toMs) {
            var dx: Double; var dy: Double; var scl: Double; var rotD: Double
            if (preset == "soft") {
                // s = 2πt, so sin(s / 7000) repeats every 7000 ms; the soft drift uses periods of
                // 7 to 11 seconds.
                val s = 2 * Math.PI * t
                dx = 1.6 * kD * sin(s / 7000) * 0.2 / 0.6 + 0.0
                dy = kD * 1.0 * sin(s / 9000 + 1) + 0.0
                scl = base + 0.035 * kS * (sin(s / 8000) * 0.5 + 0.5)
                rotD = kR * 0.6 * sin(s / 11000) + 0.0
            } else {
                dx = 0.0; dy = 0.0; rotD = 0.0; scl = base
            }
            // last event at or before t
            var last = -1
            // Scans basis.ev from the start, because idx returns to 0 after every sample, and
            // leaves last at the final event at or before t, or -1 when there is none. basis.ev
            // must be ascending.
            while (idx < basis.ev.size && basis.ev[idx] <= t) { last = idx; idx++ }
            // Up to four of the most recent events contribute; when last is -1 the range is empty.
            for (i in maxOf(0, last - 3)..last) {
                // Maps an event weight of 0..1 to 0.5..1.
                val bt = basis.ev[i]; val bw = basis.w[i] * 0.5 + 0.5; val age = t - bt
                if (age < 0) continue
                when (preset) {
                    "shake" -> {
                        // The envelope decays with a 140 ms time constant, so at 140 ms it is
                        // about 0.37 · bw.
                        val env = exp(-age / 140) * bw
                        // Shaking stops after 500 ms, but the small zoom bump keeps decaying with
                        // the envelope.
                        if (age < shakeDur) {
                            dx += 1.4 * kD * env * sin(shakeFreq * age / 1000)
                            dy += 0.9 * kD * env * cos(43.982297150257104 * age / 1000 + i)
                            rotD += 1.3 * kR * env * sin(37.69911184307752 * age / 1000 + i * 0.5)
                        }
                        scl += kS * 0.03 * env
                    }
                    "zoom" -> scl += 0.14 * kS * bw * (
                        if (age < ZOOM_DUR / 8) smartMotionEase(age / (ZOOM_DUR / 8))
                        else 1 - smartMotionEase((age - ZOOM_DUR / 8) / (ZOOM_DUR * 7 / 8))
                    )
                    "soft" -> scl += bw * (kS * 0.03) * sin(clamp(age / (ZOOM_DUR * 2), 0.0, 1.0) * Math.PI)
                }
            }
            if (preset == "dynamic" && last >= 0) {
                // Moves from the previous event's pose to this event's pose over 800 ms; the first
                // event starts from a zero pose.
                val from = if (last > 0) pool[(last - 1) % pool.size] else Pose(0.0, 0.0, 0.0, 0.0)
                val to = pool[last % pool.size]
                val p = smartMotionEase((t - basis.ev[last]) / ZOOM_DUR)
                val env = basis.w[last] * 0.5 + 0.5
                scl += (from.z + (to.z - from.z) * p) * kS * env
                dx += (from.x + (to.x - from.x) * p) * kD * env
                dy += (from.y + (to.y - from.y) * p) * kD * env
                rotD += (from.r + (to.r - from.r) * p) * kR * env
            }
            val ss0 = subjectAt(subj, t); val sx = ss0[0]; val sy = ss0[1]
            // subject pan counter-moves the zoom centre; the preset offset is added on top
            val centreScale = 1 - 1 / scl
            val headX = -((sx - 0.5)) * 100 * centreScale
            val headY = -((sy - 0.5)) * 100 * centreScale
            // The allowed offset is the cropped border, reduced by 0.6 per degree of rotation and
            // floored at 0.
            val maxOff = (scl - 1) / 2 / scl * 100 - abs(rotD) * 0.6
            val maxRot = max(0.0, maxOff)
            ts += jr(t).toLong(); ss += jr(scl * 10000) / 10000
            rs += jr(rotD * 1000) / 1000
            // Preset offsets are divided by the zoom before being added to the subject pan, and
            // the sum is clamped and rounded to three decimals.
            xs += jr(clamp(headX + dx / scl, -maxRot, maxRot) * 1000) / 1000
            ys += jr(clamp(headY + dy / scl, -maxRot, maxRot) * 1000) / 1000
            t += STEP_MS
            idx = 0
        }
        return CamPath(
            "movement", ts, xs, ys, ss, rs,
            motion = basis.copy(preset, scale, rot, dist),
        )
    }

    /** Subject centre (0..1) at time t: the last sample at or before t (the first one before
     * the track starts), or (0.5, 0.45) when there's no track. */
    private fun subjectAt(s: MoveSubject, t: Double): DoubleArray {
        if (s.t.isEmpty()) return doubleArrayOf(0.5, 0.45)
        val tl = s.t
        var i = 0; var lo = tl.size - 1
        // Binary search for the last index with tl[m] <= t. With times 0, 100, 200 and t = 150 it
        // settles on index 1. When every time is after t, it stays at 0. tl must be ascending.
        while (i < lo) { val m = (i + lo + 1) shr 1; if (tl[m] <= t) i = m else lo = m - 1 }
        return doubleArrayOf(s.cx[i], s.cy[i])
    }

    /** Keyframe pose: zoom, x/y offset and rotation. */
    class Pose(val z: Double, val x: Double, val y: Double, val r: Double)

    /** Builds a Subject from one frame's segmentation masks (values >= 0.5 count). The face
     * mask gives its centroid and the height of its band; otherwise the person mask's centroid
     * is raised by 30 % of its band and h is a quarter of that band. Null when neither mask
     * covers more than 0.2 % of the frame. */
    fun subjectFromMasks(face: FloatArray?, person: FloatArray?, w: Int, h: Int, t: Double): Subject? {
        /**
         * Collects the centroid and the vertical extent of the mask's pixels at or above 0.5, all
         * as fractions of the frame.
         */
        fun bandOf(mask: FloatArray?): Box? {
            if (mask == null) return null
            var minY = h; var maxY = 0
            var sx = 0L; var sy = 0L; var n = 0
            for (y in 0 until h) for (x in 0 until w) {
                if (mask[y * w + x] < 0.5f) continue
                sx += x; sy += y; n++
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
            // Rejects masks of at most 0.2 % of the frame, which is about 461 pixels at 640×360.
            if (n <= w * h * 0.002) return null
            return Box(sx.toDouble() / n / w, sy.toDouble() / n / h, (maxY - minY + 1).toDouble() / h)
        }
        /**
         * The face mask wins when usable. The person fallback lifts its centroid by 30 % of its
         * band, floored at 0, and reports a quarter of the band as h.
         */
        val box = bandOf(face) ?: bandOf(person)?.let { Box(it.cx, maxOf(0.0, it.cy - it.h * 0.3), it.h * 0.25) } ?: return null
        return Subject(t, box.cx, box.cy, box.h)
    }

    private class Box(val cx: Double, val cy: Double, val h: Double)

    /** Typed (id, label) option used by several pickers. */
    data class Opt(val id: String, val label: String)
    val FLICKER_MODES = listOf(Opt("flash", "Flashlight"), Opt("timelapse", "Time-lapse"))
    val FLICKER_LEVELS = listOf(Opt("weak", "Weaker"), Opt("rec", "Recommended"), Opt("strong", "Stronger"))
    /**
     * Default grid size for gridLuma.
     */
    const val FLICKER_COLS = 8
    const val FLICKER_ROWS = 5
    val MOVE_PRESETS = listOf(Opt("dynamic", "Dynamic"), Opt("soft", "Soft"), Opt("zoom", "Zoom"), Opt("shake", "Shake"))
}
