package com.rentaro.media.audio

/**
 * Read [count] samples from [start] and wrap them as a WAV file: a 44-byte PCM header in front of
 * the 16-bit little-endian samples.
 *
 * [gain] is an optional linear gain applied at conversion time: each sample is dequantized,
 * scaled by [gain] and requantized (which clamps to [-1, 1]).
 */
fun PcmSource.wav(start: Long, count: Int, gain: Float = 1f): ByteArray {
    val samples = read(start, count)
    val out = ByteArray(samples.size * 2 + Wav.HEADER_BYTES)
    Wav.header(samples.size * 2, sampleRate).copyInto(out)
    var i = Wav.HEADER_BYTES
    for (s in samples) {
        // Gain exactly 1 copies samples unchanged, skipping the float round trip and the
        // truncation toward zero in quantize.
        val q = if (gain == 1f) s else Wav.quantize(
            Wav.dequantize(s) * gain
        )
        // Low byte first, since WAV PCM16 is little-endian.
        out[i] = q.toByte()
        out[i + 1] = (q.toInt() shr 8).toByte()
        i += 2
    }
    return out
}
