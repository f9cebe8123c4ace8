/*
 * Turns transcript words, audio samples and pose frames into camera-motion inputs.
 * `speechMovement` splits the words in a time window into phrases and emphasis times, then passes
 * them to `Analysis.movementPath`. `detectBeats` windows the audio and transforms it with `fft`,
 * then builds an onset curve from spectral flux. From that curve it picks a tempo by
 * prior-weighted autocorrelation and a grid phase, and snaps each beat to a nearby onset.
 * `actions` follows a body center and finds peaks of wrist speed. The functions share no mutable
 * state and can be called in any order.
 */
package com.rentaro.core.ai

import com.rentaro.core.model.CamPath
import com.rentaro.core.model.MoveSubject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * ═══════════════════════════════════════════════════════════════════
 *  AI ENGINE — movement
 *
 *  How the camera moves with what is being said, the beat grid of
 *  the music, and the moments of action and the main subject's
 *  course read from pose frames.
 * ═══════════════════════════════════════════════════════════════════
 */
object Movement {

    /**
     * Matches text ending in `.`, `!`, `?` or `।`, optionally followed by one closing quote,
     * parenthesis or bracket, so both `done.` and `yes!)` end a sentence.
     */
    private val END = Regex("""[.!?।][\"')\]]?$""")

    /** A word with its time in the footage (ms) and whether it is
     *  emphasized. */
    class Word(
        val text: String,
        val startMs: Long, val endMs: Long,
        val emph: Boolean,
    )

    /**
     * The camera path over the words between [inMs] and [outMs]: the
     * words are grouped into phrases (split at sentence ends or pauses
     * over 700 ms), and emphasized words mark the stresses.
     */
    fun speechMovement(
        words: List<Word>, inMs: Long, outMs: Long,
        level: Double,
    ): CamPath? {
        // Only words lying wholly inside the window count; a word crossing either edge is dropped,
        // and with none left there is no path.
        val seg = words.filter { it.startMs >= inMs && it.endMs <= outMs }
        if (seg.isEmpty()) return null
        val phrases = mutableListOf<Pair<Double, Double>>()
        var s = seg[0].startMs.toDouble()
        for (i in 1 until seg.size) {
            val prev = seg[i - 1]
            // A phrase closes after `prev` when it ends a sentence or the silence before the next
            // word exceeds 700 ms; a word ending at 1000 and the next starting at 1800 leaves an
            // 800 ms gap, so it splits.
            if (END.containsMatchIn(prev.text)
                || seg[i].startMs - prev.endMs > 700) {
                phrases.add(Pair(s, prev.endMs.toDouble()))
                s = seg[i].startMs.toDouble()
            }
        }
        // Closes the last open phrase, so there is always at least one.
        phrases.add(Pair(s, seg.last().endMs.toDouble()))
        val emph = seg.filter { it.emph }.map { it.startMs.toDouble() }
        return Analysis.movementPath(
            inMs.toDouble(), outMs.toDouble(), phrases,
            emph, null, level)
    }

    // ═══════════════════════════════════════════════════════════════
    // VISION — beat detection (spectral flux per frame, tempo by
    // onset autocorrelation with a prior around 120 BPM, grid phase
    // by summed onset strength, each beat snapped to the strongest
    // onset nearby; seconds rounded to milliseconds).
    // ═══════════════════════════════════════════════════════════════

    /** iterative radix-2 cooley-tukey fft in place. */
    private fun fft(re: FloatArray, im: FloatArray) {
        // Bit-reversal reordering; `n` must be a power of two (1024 here) and `im` the same size
        // as `re`.
        val n = re.size; var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                run { val t = re[i]; re[i] = re[j]; re[j] = t }
                run { val t = im[i]; im[i] = im[j]; im[j] = t }
            }
        }
        // Butterfly passes of doubling length; the twiddle factor is advanced by complex
        // multiplication with (`wc`, `ws`) instead of calling cos/sin for each `k`.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wc = cos(ang); val ws = sin(ang)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                val h = len / 2
                for (k in 0 until h) {
                    val u = i + k; val v = u + h
                    val tr = (re[v] * cr - im[v] * ci).toFloat()
                    val ti = (re[v] * ci + im[v] * cr).toFloat()
                    re[v] = re[u] - tr; im[v] = im[u] - ti
                    re[u] += tr; im[u] += ti
                    val nr = cr * wc - ci * ws; ci = cr * ws + ci * wc; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
    }

    fun detectBeats(x: FloatArray, sr: Int): Pair<Double, List<Double>> {
        val N = 1024; val hop = 512
        // Hann window over the 1024-sample frame, applied before each transform.
        val win = FloatArray(N) { ((0.5 - 0.5 * cos(2.0 * PI * it / N)).toFloat()) }
        val real = FloatArray(N); val imag = FloatArray(N)
        val frames = mutableListOf<FloatArray>()
        var pos = 0
        while (pos + N <= x.size) {
            for (k in 0 until N) { real[k] = x[pos + k] * win[k]; imag[k] = 0f }
            fft(real, imag)
            val f = FloatArray(N / 2)
            // Bin 0 is left at zero; magnitudes are log-compressed with ln(1 + 100·m).
            for (k in 1 until N / 2) {
                val m = hypot(real[k].toDouble(), imag[k].toDouble())
                f[k] = ln1p(100.0 * m).toFloat()
            }
            frames.add(f); pos += hop
        }
        // Spectral flux: the sum of per-bin increases only. The first frame is compared with
        // zeros, so its value is large.
        val O = mutableListOf<Double>()
        var prev = FloatArray(N / 2)
        for (f in frames) {
            var d = 0.0
            for (k in 1 until N / 2) { val df = f[k] - prev[k]; if (df > 0f) d += df }
            O.add(d); prev = f
        }
        // Onset frames per second, e.g. 44100 / 512 ≈ 86.13.
        val fps = sr.toDouble() / hop

        // Subtracts the mean of up to 17 neighbouring frames (±8) and clamps at zero, leaving only
        // local onset peaks.
        val m = 8; val O2 = O.toMutableList()
        for (iv in O.indices) {
            var avg = 0.0; var cnt = 0
            for (q in max(0, iv - m)..min(O.size - 1, iv + m)) { avg += O[q]; cnt++ }
            avg /= cnt; O2[iv] = max(0.0, O[iv] - avg)
        }
        var bestBp = 0.0; var tempo = 0.0
        run {
            var b = 70.0
            while (b <= 180.0) {
                // Lag in frames for `b` BPM: at 120 BPM and 86.13 fps it is 0.5 s × 86.13 ≈ 43.07,
                // and the fractional part is linearly interpolated.
                val lag = 60.0 / b * fps
                var score = 0.0; var idx = 0
                while (idx + lag < O2.size) {
                    val lg = idx + lag
                    val fl0 = floor(lg).toInt()
                    val fr = lg - fl0
                    val a = if (fl0 in O2.indices) O2[fl0] else 0.0
                    val c = if (fl0 + 1 in O2.indices) O2[fl0 + 1] else 0.0
                    val interp = a * (1.0 - fr) + c * fr
                    score += O2[idx] * interp
                    idx++
                }
                // Gaussian prior on octaves away from 120 BPM with width 0.9 octave: 60 BPM gives
                // exp(−0.5·(1/0.9)²) ≈ 0.54.
                val prior = exp(-0.5 * (
                    (ln(b / 120.0) / ln(2.0) / 0.9).pow(2.0)))
                score *= prior
                // Only a strictly larger score wins. Silent audio or audio shorter than one frame
                // leaves `bestBp` at 0, which the next check returns as no tempo and no beats.
                if (score > tempo) { tempo = score; bestBp = lag }
                b += 0.5
            }
        }
        if (bestBp == 0.0) return Pair(0.0, emptyList())

        var bestPh = 0.0; var pc = Double.NEGATIVE_INFINITY
        var ph = 0.0
        // Tries phases in half-frame steps across one beat period and keeps the one whose grid
        // collects the most onset strength.
        while (ph < bestBp) {
            var cSum = 0.0; var t = ph
            while (t < O2.size) {
                val fr = Analysis.jr(t).toInt()
                cSum += if (fr in O2.indices) O2[fr] else 0.0
                t += bestBp
            }
            if (cSum > pc) { pc = cSum; bestPh = ph }
            ph += 0.5
        }

        val grid = mutableListOf<Double>()
        var t = bestPh
        while (t < O2.size) {
            val fEst = Analysis.jr(t).toInt()
            // Search radius is 0.07 s in frames, about 6.03 at 86.13 fps.
            val rad = Analysis.jr(0.07 * fps).toInt()
            val loI = maxOf(0, fEst - rad)
            val hiI = min(O2.size - 1, fEst + rad)
            var bi = fEst
            if (loI <= hiI) {
                var bv = -1.0
                for (q in loI..hiI) { if (O2[q] > bv) { bv = O2[q]; bi = q } }
            }
            // onset frame to seconds.
            val sec = ((bi * hop + N / 2) / sr.toDouble())
            grid.add(Analysis.jr(sec * 1000.0) / 1000.0)
            t += bestBp
        }
        // BPM from the chosen lag, 60·fps / lag: a lag of 43.07 at 86.13 fps gives 120.0.
        return Pair(Analysis.jr(60.0 * fps / bestBp * 10.0) / 10.0, grid)
    }

    // ═══════════════════════════════════════════════════════════════
    // VISION — action(s) (track the body's center, take the wrist
    // speed, local maxima above the floor)
    // ═══════════════════════════════════════════════════════════════

    fun actions(frames: List<Pair<Double, FloatArray?>>):
            Pair<List<Analysis.Event>, MoveSubject> {
        // Parallel lists of time, x and y for the center track; every frame with a pose adds one
        // entry.
        val ctT = mutableListOf<Double>(); val ctX = mutableListOf<Double>(); val ctY = mutableListOf<Double>()
        var prev: FloatArray? = null; var pt = 0.0
        val wrists = mutableListOf<Pair<Double, Double>>()
        for ((t, pose) in frames) {
            // A missing pose clears `prev`, so wrist speed is never measured across a gap.
            if (pose == null) { prev = null; continue }
            // Center is point 0 when visible; otherwise the midpoint of points 11 and 12, with y
            // shifted up by 0.10.
            val cx = if (pose.v(0)) pose.xa(0).toDouble() else (pose.xa(11) + pose.xa(12)) / 2.0
            val cy = if (pose.v(0)) pose.ya(0).toDouble() else (pose.ya(11) + pose.ya(12)) / 2.0 - 0.10
            ctT.add(Analysis.jr(t))
            ctX.add(Analysis.jr(cx * 1000.0) / 1000.0)
            ctY.add(Analysis.jr(cy * 1000.0) / 1000.0)
            // Requires time to advance, so the per-second division never uses zero or a negative
            // interval.
            if (prev != null && t > pt) {
                var s = 0.0
                // Speed is the larger per-second displacement of points 15 and 16, counting only
                // points visible in both frames; 0.0 if neither is.
                for (i in intArrayOf(15, 16)) {
                    if (pose.v(i) && prev.v(i)) {
                        s = max(s, hypot(
                            (pose.xa(i) - prev.xa(i)).toDouble(),
                            (pose.ya(i) - prev.ya(i)).toDouble()) / ((t - pt) / 1000.0))
                    }
                }
                wrists.add(Pair(t, s))
            }
            prev = pose; pt = t
        }
        val med = wrists.map { it.second }.sorted()
        // For an even count this takes the upper middle value; with no samples the median is 0.0.
        val mid = med.size shr 1
        val median = if (mid in med.indices) med[mid] else 0.0
        // A peak exceeds max(0.6, 3 × median) and is no lower than either neighbour, so equal
        // neighbours on a plateau can both count. With median 0.3 the floor is 0.9.
        val isPeak = { i: Int ->
            val (_, s) = wrists[i]
            s > max(0.6, 3.0 * median)
                && s >= (wrists.getOrNull(i - 1)?.second ?: 0.0)
                && s >= (wrists.getOrNull(i + 1)?.second ?: 0.0)
        }
        val peaks = (wrists.indices).filter(isPeak)
        // Strength is speed / 2 capped at 1: a speed of 1.4 gives 0.7.
        val events = peaks.map { i ->
            Analysis.Event(wrists[i].first, min(1.0, wrists[i].second / 2.0))
        }
        return Pair(events, MoveSubject(ctT, ctX, ctY))
    }

    // a pose point is [x, y, vis]; visible when vis is more than 0.5.
    private fun FloatArray.v(i: Int) = this[i * 3 + 2] > 0.5f
    private fun FloatArray.xa(i: Int) = this[i * 3]
    private fun FloatArray.ya(i: Int) = this[i * 3 + 1]
}
