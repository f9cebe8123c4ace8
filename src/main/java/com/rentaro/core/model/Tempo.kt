/*
 * Turns decoded PCM into a Reading. read averages the first two channels into mono and gets tempo
 * and beat times from spectral flux through beatsOf. It finds the drop as the largest rise in
 * windowed RMS energy, snaps that drop to a nearby beat, and measures gated loudness on up to two
 * K-weighted channels. The object keeps no state between calls, so each function depends only on
 * its arguments. read never calls resample, so the rate passed as sr is whatever the caller
 * supplies.
 */
package com.rentaro.core.model

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln1p
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

// Tempo, beat grid, drop and integrated loudness estimation from decoded PCM.
object Tempo {
    /**
     * sec and drop are in seconds, beats are seconds rounded to 1 ms and capped at 2000 entries,
     * bpm is the rounded tempo, and lufs is integrated loudness.
     */
    data class Reading(
        val sec: Double,
        val bpm: Int,
        val beats: List<Double>,
        val drop: Double,
        val lufs: Double,
    )

    // Default target rate for resample().
    const val RATE = 22050
    // Energy window length in seconds.
    private const val HOP = 0.1

    /** Real engine: decoded channels at [sr] Hz. Mixes to mono for tempo and drop; loudness uses up to two channels. */
    fun read(channels: List<FloatArray>, sr: Int): Reading {
        // Only channels 0 and 1 are averaged and any further channels are ignored. A single
        // channel is used as is.
        val mono = if (channels.size > 1)
            FloatArray(channels[0].size) { i -> ((channels[0][i].toDouble() + channels[1][i]) / 2.0).toFloat() }
        else channels[0]
        val (bpm, beats) = beatsOf(mono, sr)
        val energy = energyOf(mono, sr)
        val drop0 = dropOf(energy)
        // Snap the drop to the nearest beat; a beat more than 0.4 s away is ignored.
        val drop = beats.fold(drop0) { best, c ->
            if (abs(c - drop0) < abs(best - drop0)) c else best
        }.let { if (abs(it - drop0) < 0.4) it else drop0 }
        // sec is the mono length over the rate, so 441000 samples at 44100 Hz give 10.0.
        return Reading(
            sec = mono.size / sr.toDouble(),
            bpm = Math.round(bpm).toInt(),
            beats = beats.map { Math.round(it * 1000.0) / 1000.0 }.take(2000),
            drop = drop,
            lufs = loudnessOf(channels.take(2), sr),
        )
    }

    /** Per-window RMS energy (100 ms windows). */
    fun energyOf(x: FloatArray, sr: Int): DoubleArray {
        // At 44100 Hz a window is 4410 samples and a trailing partial window is dropped, so a 1.05
        // s clip gives 10 windows. Input shorter than one window gives an empty array.
        val win = max(1, Math.round(sr * HOP).toInt())
        val e = mutableListOf<Double>()
        for (off in 0..x.size - win step win) {
            var s = 0.0
            for (i in off until off + win) s += x[i].toDouble() * x[i]
            e.add(sqrt(s / win))
        }
        return e.toDoubleArray()
    }

    /** Drop = break (~2 s) -> energy mean-difference arg-max. */
    fun dropOf(energy: DoubleArray): Double {
        // breakLen is 20 windows. With 100 windows, scan is 75 and t runs from 10 to 74, so early
        // before-spans are clipped at index 0. Only strictly positive rises count, so audio that
        // never gets louder returns 0.0.
        val breakLen = round((2.0 / HOP)).toInt() // 2 s
        val scan = floor(energy.size * 0.75).toInt()
        var bestT = 0; var bestDrop = 0.0
        for (t in (breakLen / 2) until scan) {
            val before = meanIn(energy, t - breakLen, t)
            val after = meanIn(energy, t, t + breakLen)
            val drop = after - before
            if (drop > bestDrop) { bestDrop = drop; bestT = t }
        }
        return bestT * HOP
    }

    /**
     * The range is clamped to the array, and an empty range averages to 0.0.
     */
    private fun meanIn(e: DoubleArray, a: Int, b: Int): Double {
        var s = 0.0; var n = 0
        for (i in max(0, a) until min(e.size, b)) { s += e[i]; n++ }
        return if (n > 0) s / n else 0.0
    }

    /** Minimal iterative radix-2 FFT (in-place, size power of two). */
    private fun fft(re: FloatArray, im: FloatArray) {
        // A bit-reversal permutation comes first, then butterflies over blocks of doubling length.
        // Each twiddle factor is advanced by a complex multiply instead of recomputing cos and
        // sin. n must be a power of two, which is 1024 here.
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wlr = cos(ang); val wli = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val ur = re[i + k + half] * wr - im[i + k + half] * wi
                    val ui = re[i + k + half] * wi + im[i + k + half] * wr
                    re[i + k + half] = (re[i + k] - ur).toFloat()
                    im[i + k + half] = (im[i + k] - ui).toFloat()
                    re[i + k] = (re[i + k] + ur).toFloat()
                    im[i + k] = (im[i + k] + ui).toFloat()
                    val nwr = wr * wlr - wi * wli
                    wi = wr * wli + wi * wlr
                    wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
    }

    /**
     * Half-wave rectified spectral flux -> lag correlation weighted by a
     * log-tempo prior around 120 BPM -> best grid phase -> beat times
     * snapped to local flux peaks.
     */
    fun beatsOf(x: FloatArray, sr: Int): Pair<Double, List<Double>> {
        val FFT = 1024; val BINS = FFT / 2; val hop = 512
        // A Hann window is applied before each FFT.
        val window = FloatArray(FFT) { (0.5 - cos(it * 2.0 * PI / FFT) * 0.5).toFloat() }
        val re = FloatArray(FFT)
        val im = FloatArray(FFT)
        val frames = mutableListOf<Double>()
        var prev = FloatArray(BINS)
        var off = 0
        // Frames advance by 512 samples (50% overlap), giving about 43.07 frames per second at
        // 22050 Hz. Bin 0 is skipped. prev starts at zero, so the first frame's flux is the sum of
        // its magnitudes.
        while (off + FFT <= x.size) {
            for (k in 0 until FFT) {
                re[k] = (x[off + k].toDouble() * window[k]).toFloat()
                im[k] = 0.0f
            }
            fft(re, im)
            val mag = FloatArray(BINS)
            var flux = 0.0
            for (k in 1 until BINS) {
                // Log-compressed magnitude keeps a few loud bins from
                // dominating the flux.
                mag[k] = ln1p(100.0 * hypot(re[k].toDouble(), im[k].toDouble())).toFloat()
                val d = mag[k].toDouble() - prev[k]
                if (d > 0.0) flux += d
            }
            frames.add(flux)
            prev = mag
            off += hop
        }
        val fps = sr.toDouble() / hop
        val nf = frames.size

        // Subtract a running-mean floor over +-8 frames.
        val radius = 8
        // Each value is the flux minus its local mean, clipped at zero. Near the edges the span
        // shrinks, so i = 0 averages frames 0 to 8.
        val e = DoubleArray(nf) { i ->
            val lo = max(0, i - radius)
            val hi = min(frames.size - 1, i + radius)
            var sum = 0.0; var n = 0
            for (k in lo..hi) { sum += frames[k]; n++ }
            max(0.0, frames[i] - sum / n)
        }

        // Candidate tempos 70..180 BPM in 0.5 BPM steps; lag in (fractional) frames.
        var bestLag = 0.0; var bestCorr = 0.0
        var bpm = 70.0
        while (bpm <= 180.0) {
            // At 120 BPM and 43.07 fps the lag is 21.53 frames. Each term blends e[i+21] and
            // e[i+22] with weight 0.53 on the second. The prior is a Gaussian in log2 tempo with a
            // spread of 0.9 octaves: it weights 120 BPM by 1.0, 180 BPM by about 0.81 and 70 BPM
            // by about 0.69.
            val lag = 60.0 / bpm * fps
            var corr = 0.0
            var i = 0
            while (i + lag < nf) {
                val pos = i + lag
                val k = floor(pos).toInt(); val f = pos - k
                corr += e[i] * (energyAt(e, k) * (1.0 - f) + energyAt(e, k + 1) * f)
                i++
            }
            val weighted = corr * exp((log2(bpm / 120.0) / 0.9).pow(2.0) * -0.5)
            if (weighted > bestCorr) { bestCorr = weighted; bestLag = lag }
            bpm += 0.5
        }
        // bestLag stays 0 when no weighted correlation is positive, for example with silence or
        // fewer frames than the shortest lag.
        if (bestLag == 0.0) return Pair(0.0, emptyList())

        // Phases are tried in half-frame steps across one beat period, scoring each by summing e
        // at the rounded grid positions. The earliest phase wins ties.
        var bestPhase = 0.0; var bestScore = Double.NEGATIVE_INFINITY
        var phase = 0.0
        while (phase < bestLag) {
            var s = 0.0
            var pos = phase
            while (pos < nf) { s += energyAt(e, jsRound(pos)); pos += bestLag }
            if (s > bestScore) { bestScore = s; bestPhase = phase }
            phase += 0.5
        }

        val beats = mutableListOf<Double>()
        // At 43.07 fps, search is round(3.01) = 3 frames. The grid keeps stepping from unsnapped
        // positions, so snapping never makes the grid drift.
        val search = jsRound(0.07 * fps) // ±70 ms snap to the nearest local peak
        var pos = bestPhase
        while (pos < nf) {
            var peakI = jsRound(pos); var peakV = -1.0
            var i = max(0, peakI - search)
            while (i <= min(nf - 1, peakI + search)) {
                if (e[i] > peakV) { peakV = e[i]; peakI = i }
                i++
            }
            // The time is taken at the frame centre, so frame 100 at 22050 Hz gives (51200 + 512)
            // / 22050 = 2.345 s.
            beats.add(jsRound((peakI * hop + FFT / 2) / sr.toDouble() * 1000.0) / 1000.0)
            pos += bestLag
        }
        // Tempo comes back from the lag and is rounded to 0.1 BPM, so a lag of 21.533 at 43.066
        // fps gives 120.0.
        return Pair(jsRound(60.0 * fps / bestLag * 10.0) / 10.0, beats)
    }

    private fun energyAt(e: DoubleArray, i: Int) = if (i in e.indices) e[i] else 0.0

    // Rounds halves toward positive infinity, like JavaScript's Math.round.
    private fun jsRound(x: Double): Int = floor(x + 0.5).toInt()

    // ITU-R BS.1770 K-weighting.
    private fun biquad(x: FloatArray, b: DoubleArray, a: DoubleArray): FloatArray {
        // This is a direct-form-I section divided by a[0], so neither coefficient set needs
        // normalising beforehand. The state starts at zero, as if silence preceded the signal.
        val y = FloatArray(x.size)
        var x1 = 0.0; var x2 = 0.0; var y1 = 0.0; var y2 = 0.0
        for (i in x.indices) {
            val v = (b[0] * x[i] + b[1] * x1 + b[2] * x2 - a[1] * y1 - a[2] * y2) / a[0]
            x2 = x1; x1 = x[i].toDouble(); y2 = y1; y1 = v
            y[i] = v.toFloat()
        }
        return y
    }

    /**
     * Both stages depend on sr through w0 and w1, so the same code serves any sample rate. The
     * shelf output feeds the high pass.
     */
    private fun kWeight(x: FloatArray, sr: Int): FloatArray {
        // Stage 1: high shelf, about +4 dB above ~1682 Hz (Q ~0.707).
        val gain = 10.0.pow(0.1)
        val w0 = 10568.157157295256 / sr
        val cw0 = cos(w0)
        val alpha0 = sin(w0) / 1.4143504739108386
        val shelf = sqrt(gain) * 2.0 * alpha0
        val gp1 = gain + 1.0
        val gm1 = gain - 1.0
        val gm1c = gm1 * cw0
        val sum = gp1 + gm1c
        val gp1c = cw0 * gp1
        val b1 = doubleArrayOf((sum + shelf) * gain, -2.0 * gain * (gm1 + gp1c), gain * (sum - shelf))
        val diff = gp1 - gm1c
        val a1 = doubleArrayOf(diff + shelf, (gm1 - gp1c) * 2.0, diff - shelf)
        // Stage 2: high pass at ~38 Hz (Q ~0.5).
        val w1 = 239.61223029133674 / sr
        val cw1 = cos(w1)
        val alpha1 = sin(w1) / 1.0006540746507906
        val onePlusCos = 1.0 + cw1
        val halfOnePlusCos = onePlusCos / 2.0
        val b2 = doubleArrayOf(halfOnePlusCos, -onePlusCos, halfOnePlusCos)
        val a2 = doubleArrayOf(1.0 + alpha1, -2.0 * cw1, 1.0 - alpha1)
        return biquad(biquad(x, b1, a1), b2, a2)
    }

    /**
     * Zero power gives negative infinity, which the -70 gate below removes.
     */
    private fun lufs(power: Double) = -0.691 + 10 * log10(power)

    /** ITU-R BS.1770 integrated LUFS. */
    fun loudnessOf(channels: List<FloatArray>, sr: Int): Double {
        val weighted = channels.map { kWeight(it, sr) }
        // Blocks are 400 ms long with a 100 ms stride. Each block's mean square is summed across
        // channels with equal weight, and the block count follows channel 0. One second at 48000
        // Hz gives 19200-sample blocks at offsets 0 to 28800, which is 7 blocks.
        val blockLen = Math.round(0.4 * sr).toInt()
        val stride = Math.round(0.1 * sr).toInt()
        val blocks = mutableListOf<Double>()
        var off = 0
        while (off + blockLen <= weighted[0].size) {
            var sum = 0.0
            for (c in weighted) {
                var s = 0.0
                for (i in off until off + blockLen) s += c[i].toDouble() * c[i]
                sum += s / blockLen
            }
            blocks.add(sum)
            off += stride
        }
        // If nothing passes the absolute gate, the result is -70.0. The relative gate sits 10 LU
        // below the mean gated power, so a -20 LUFS mean gives -30. The loudest block is at least
        // the mean, so rel is never empty.
        val gated = blocks.filter { lufs(it) > -70 }
        if (gated.isEmpty()) return -70.0
        val relThreshold = lufs(gated.sum() / gated.size) - 10
        val rel = gated.filter { lufs(it) > relThreshold }
        return jsRound(lufs(rel.sum() / rel.size) * 10.0) / 10.0
    }

    /**
     * Windowed-sinc resampler: 32 Blackman-windowed sinc taps per output
     * sample, with the cutoff at 90% of the lower of the two Nyquist rates.
     */
    fun resample(x: FloatArray, srcRate: Int, dstRate: Int = RATE): FloatArray {
        // Equal rates return the input array itself. Otherwise, 1000 samples going from 44100 to
        // 22050 Hz give ratio 2, outLen 500 and cutoff 0.45, while upsampling keeps cutoff at 0.9.
        if (srcRate == dstRate) return x
        val ratio = srcRate.toDouble() / dstRate
        val outLen = (x.size / ratio).toInt()
        val cutoff = (if (ratio > 1.0) 1.0 / ratio else 1.0) * 0.9
        val out = FloatArray(outLen)
        val halfK = 16
        val kWidth = halfK * 2
        // Cache kernels per fractional source offset, up to 4096 entries.
        val sCache = HashMap<Double, DoubleArray>()
        for (n in 0 until outLen) {
            val srcF = n * ratio
            val intOff = floor(srcF).toInt()
            val fracOff = srcF - intOff
            val ker = if (sCache.size < 4096) sCache.getOrPut(fracOff) { kernel(halfK, cutoff, fracOff) } else kernel(halfK, cutoff, fracOff)
            var acc = 0.0
            for (k in 0 until kWidth) {
                // Taps cover source indices intOff-15 through intOff+16. Indices outside x count
                // as zero.
                val idx = intOff + k - (halfK - 1)
                if (idx >= 0 && idx < x.size) acc += x[idx] * ker[k]
            }
            out[n] = acc.toFloat()
        }
        return out
    }

    private fun sinc(t: Double, cutoff: Double): Double {
        // At t = 0 the value is cutoff, which is the limit of sin(cutoff·π·t)/(π·t).
        if (t == 0.0) return cutoff
        return sin(cutoff * PI * t) / (PI * t)
    }

    private fun kernel(halfK: Int, cutoff: Double, frac: Double): DoubleArray {
        val k = DoubleArray(halfK * 2)
        for (i in 0 until halfK * 2) {
            // t runs from -15-frac to 16-frac, so p spans (1-frac)/32 to (32-frac)/32 within the
            // Blackman window.
            val t = (i - halfK + 1).toDouble() - frac
            val s = sinc(t, cutoff)
            val p = (t + halfK) / (2 * halfK)
            val w = 0.42 - cos(2 * PI * p) * 0.5 + cos(p * (4 * PI)) * 0.08
            k[i] = s * w
        }
        return k
    }
}
