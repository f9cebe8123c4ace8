/*
 * Serves clamped windows of a short array as copies, so callers cannot change the stored samples.
 */
package com.rentaro.media.audio

import kotlin.ranges.coerceIn

/** In-memory 16-bit PCM source. */
class MemoryPcmSource(private val samples: ShortArray, override val sampleRate: Int = 16000) : PcmSource {
    override val sampleCount: Long get() = samples.size.toLong()
    override fun read(start: Long, count: Int): ShortArray {
        val from = start.coerceIn(0, sampleCount).toInt()
        val to = (start + count).coerceIn(0, sampleCount).toInt()
        return samples.copyOfRange(from, to)
    }

    override fun close() {}

    companion object {
        /**
         * Quantizes each float with Wav.quantize, keeping the length and the sample rate.
         */
        fun ofFloats(x: FloatArray, sampleRate: Int = 16000): MemoryPcmSource =
            MemoryPcmSource(ShortArray(x.size) { Wav.quantize(x[it]) }, sampleRate)
    }
}
