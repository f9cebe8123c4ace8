/*
 * Converts a mono float stream between sample rates with a polyphase Kaiser-windowed sinc filter.
 * The constructor reduces the rate ratio to up/down, builds one normalized tap set per phase and
 * primes the buffer with zeros. push appends input, and drain emits every output whose taps are
 * all buffered, then discards input no longer reachable. finish pads zeros and emits outputs up to
 * the count covering all consumed input. Equal rates skip filtering.
 */
package com.rentaro.media.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.math.sqrt

class MonoResampler(val inRate: Int, val outRate: Int, zeroCrossings: Int = 12, beta: Double = 7.0) {
    private val passthrough = inRate == outRate
    private val up: Long
    private val down: Long
    private val phases: Int
    private val half: Int
    private val taps: Int
    private val table: FloatArray

    private var buf = FloatArray(0)
    private var bufStart: Long = 0
    private var bufLen: Int
    private var consumed = 0L
    private var produced = 0L
    private val out = FloatArray(4096)

    init {
        require(inRate > 0 && outRate > 0) { "bad rates $inRate → $outRate" }
        val g = gcd(inRate.toLong(), outRate.toLong())
        // For 44100 → 16000, g is 100, so up is 160 and down is 441, and output m lies at input
        // position m·down/up.
        up = outRate / g
        down = inRate / g
        // Beyond 2048 phases, drain rounds each output position to the nearest tabulated phase.
        phases = if (up <= MAX_PHASES) up.toInt() else MAX_PHASES
        // Cutoff in cycles per input sample, below the Nyquist of the lower of the two rates.
        val ft = minOf(1.0, outRate.toDouble() / inRate) * 0.5 * ROLLOFF
        // For 44100 → 16000, ft is about 0.1705 and z about 35.2, so half is 36 and taps is 72.
        val z = zeroCrossings / (2.0 * ft)          // half-width in input samples
        half = ceil(z).toInt()
        taps = half shl 1
        table = FloatArray(if (passthrough) 0 else phases * taps)
        if (!passthrough) {
            val i0Beta = besselI0(beta)
            for (phase in 0 until phases) {
                val frac = phase.toDouble() / phases
                val raw = DoubleArray(taps)
                var s = 0.0
                for (t in 0 until taps) {
                    // Tap t reads input first − half + 1 + t, so tap half − 1 is input k itself,
                    // at distance frac.
                    val d = frac + (half - 1 - t)   // distance from output phase to input tap
                    val w = if (abs(d) >= z) 0.0
                    else {
                        val r = d / z
                        sinc(d * 2.0 * ft) * 2.0 * ft * besselI0(beta * sqrt(1.0 - r * r)) / i0Beta
                    }
                    raw[t] = w
                    s += w
                }
                // Each phase is scaled to sum to one, giving unity gain for a constant signal.
                for (t in 0 until taps) table[phase * taps + t] = (raw[t] / s).toFloat()
            }
            // Pre-roll: half - 1 zeros ahead of the first input sample.
            val pad = half - 1
            buf = FloatArray(maxOf(4096, half shl 2))
            bufLen = pad
            // bufStart is the input index of buf[0]. Starting it at −(half − 1) lets the first
            // output read its left taps from zeros.
            bufStart = -pad.toLong()
        } else {
            bufLen = 0
        }
    }

    /** Push input samples; emits each resampled chunk through [sink] as it becomes available. */
    fun push(x: FloatArray, n: Int, sink: (FloatArray, Int) -> Unit) {
        if (n <= 0) return
        if (passthrough) {
            // The sink gets the caller's own array here, not a copy.
            sink(x, n); consumed += n; produced += n
            return
        }
        ensure(bufLen + n)
        x.copyInto(buf, bufLen, 0, n)
        bufLen += n
        consumed += n
        drain(Long.MAX_VALUE, sink)
    }

    /** Flush the tail with trailing zeros and emit the final partial chunk. */
    fun finish(sink: (FloatArray, Int) -> Unit) {
        if (passthrough) return
        // This is the ceiling of consumed·up/down, so 44100 inputs at 44100 → 16000 give 16000
        // outputs.
        val want = (consumed * up + down - 1) / down  // output count covering all consumed input
        ensure(bufLen + half + 2)
        buf.fill(0f, bufLen, bufLen + half + 2)
        bufLen += half + 2
        drain(want, sink)
    }

    val outputCount: Long get() = produced

    private fun drain(limit: Long, sink: (FloatArray, Int) -> Unit) {
        var filled = 0
        while (produced < limit) {
            val t = produced * down
            val k = t / up                       // input index at or before the output position
            val frac = t - k * up
            val phase: Int
            val first: Long
            if (phases.toLong() == up) {
                // Every phase is tabulated: the remainder selects it directly, no rounding.
                first = k; phase = frac.toInt()
            } else {
                val ph = (frac * phases + up / 2) / up
                if (ph == phases.toLong()) {
                    // Rounding up to phases means the position is nearest the next input sample,
                    // which is then taken at phase zero.
                    first = k + 1; phase = 0
                } else {
                    first = k; phase = ph.toInt()
                }
            }
            // The last tap reads input first + half, which must already be buffered.
            if (first + half >= bufStart + bufLen) break // need more input
            val base = (first - half + 1 - bufStart).toInt()
            val off = phase * taps
            var acc = 0f
            for (i in 0 until taps) acc += buf[base + i] * table[off + i]
            if (filled == out.size) {
                // out is reused, so the sink must use or copy each chunk before returning.
                sink(out, filled); filled = 0
            }
            out[filled++] = acc
            produced++
        }
        if (filled > 0) sink(out, filled)
        // Compact: every input still referenced must stay buffered.
        val keepFrom = (produced * down / up - half - bufStart).toInt()
        if (keepFrom > 0 && keepFrom <= bufLen) {
            buf.copyInto(buf, 0, keepFrom, bufLen)
            bufLen -= keepFrom
            bufStart += keepFrom
        }
    }

    private fun ensure(capacity: Int) {
        if (capacity > buf.size) buf = buf.copyOf(maxOf(capacity, buf.size shl 1))
    }

    companion object {
        const val MAX_PHASES = 2048
        const val ROLLOFF = 0.94

        private fun sinc(x: Double): Double {
            if (x == 0.0) return 1.0
            val px = PI * x
            return sin(px) / px
        }

        private fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)

        private fun besselI0(x: Double): Double {
            val quarter = x * x / 4.0
            var sum = 1.0
            var term = 1.0
            var k = 1
            // Sums the power series of I0, each term being (x²/4)/k² times the last, until a term
            // falls below 1e-12 of the sum.
            while (term > 1e-12 * sum) {
                term *= quarter / (k.toDouble() * k)
                sum += term
                k++
            }
            return sum
        }
    }
}
