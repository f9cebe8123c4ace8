/*
 * Streams mono float audio to an OutputStream as 16-bit little-endian samples through a 32 KiB
 * buffer. Along the way it gathers the peak, the sum of squares and the frame energies. finish
 * flushes everything and turns those into a gain and speech regions.
 */
package com.rentaro.media.audio

import java.io.OutputStream
import kotlin.math.abs

/** Writes quantized little-endian mono float audio while tracking the gain and speech regions. */
class Mono16kSink(private val out: OutputStream, sampleRate: Int = 16000) {
    private var peak = 0f
    private var sumSq = 0.0
    private val vad = EnergyVad.FrameEnergy(sampleRate)
    var samples = 0L
        private set

    private val bytes = ByteArray(32 * 1024)
    private var fill = 0

    fun write(x: FloatArray, n: Int) {
        for (i in 0 until n) {
            // NaN and infinities become silence, so they cannot corrupt peak, sumSq or the output.
            val v = x[i].takeIf { it.isFinite() } ?: 0f
            val a = abs(v)
            if (a > peak) peak = a
            sumSq += v * v.toDouble()
            vad.add(v)
            val s = Wav.quantize(v)
            bytes[fill++] = s.toByte()
            bytes[fill++] = (s.toInt() shr 8).toByte()
            // Bytes go in pairs and the buffer size is even, so fill lands exactly on the end.
            if (fill == bytes.size) flush()
        }
        samples += n
    }

    /** Write n silent samples without feeding loudness. */
    fun writeSilence(n: Long) {
        for (i in 0 until n) {
            // Silence still feeds the energy frames, so region times stay aligned with sample
            // positions.
            vad.add(0f)
            bytes[fill++] = 0
            bytes[fill++] = 0
            if (fill == bytes.size) flush()
        }
        samples += n
    }

    fun finish(): Summary {
        flush()
        out.flush()
        val gain = SttLoudness.gain(peak, sumSq, samples)
        return Summary(samples, gain, EnergyVad.regions(vad.energies()), peak)
    }

    private fun flush() {
        if (fill > 0) {
            out.write(bytes, 0, fill)
            fill = 0
        }
    }

    class Summary(val samples: Long, val gain: Float, val speechRegions: List<SpeechRegion>, val peak: Float)
}
