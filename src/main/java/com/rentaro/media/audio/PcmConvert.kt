/*
 * Turns raw decoder PCM bytes into float samples and folds interleaved channels into one. toFloats
 * picks a decoding from the encoding code and returns how many samples it wrote. downmix then
 * averages or weights each frame's channels into a mono array. bytesPerSample gives the width
 * toFloats assumes for each code.
 */
package com.rentaro.media.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts decoder PCM output to float samples and downmixes it to mono.
 */
object PcmConvert {
    /**
     * These numbers are the same codes as Android's AudioFormat encodings.
     */
    const val ENCODING_PCM_8BIT = 3
    const val ENCODING_PCM_16BIT = 2
    const val ENCODING_PCM_24BIT_PACKED = 21
    const val ENCODING_PCM_32BIT = 22
    const val ENCODING_PCM_FLOAT = 4

    /** Float samples in [-1, 1] from [src] (its position is left unchanged) into [dst]; returns the count. */
    fun toFloats(src: ByteBuffer, encoding: Int, dst: FloatArray): Int {
        // The slice has its own position and byte order, so src is untouched, and dst must hold at
        // least the returned count.
        val buf = src.slice().order(ByteOrder.LITTLE_ENDIAN)
        return when (encoding) {
            ENCODING_PCM_8BIT -> {
                val n = buf.remaining()
                // 8-bit samples are unsigned around 128, so byte 0 gives −1 and 255 gives about
                // 0.992.
                for (i in 0 until n) dst[i] = ((buf.get(i).toInt() and 0xFF) - 128) / 128f
                n
            }
            ENCODING_PCM_FLOAT -> {
                val fb = buf.asFloatBuffer()
                val n = fb.remaining()
                fb.get(dst, 0, n)
                n
            }
            ENCODING_PCM_32BIT -> {
                val ib = buf.asIntBuffer()
                val n = ib.remaining()
                for (i in 0 until n) dst[i] = (ib.get(i).toDouble() / 2147483648.0).toFloat()
                n
            }
            ENCODING_PCM_24BIT_PACKED -> {
                val n = buf.remaining() / 3
                for (i in 0 until n) {
                    val p = i * 3
                    val s = (buf.get(p).toInt() and 0xFF) or
                            ((buf.get(p + 1).toInt() and 0xFF) shl 8) or
                            (buf.get(p + 2).toInt() shl 16) // sign-extends
                    dst[i] = s / 8388608f
                }
                n
            }
            else -> {
                val sb = buf.asShortBuffer()
                val n = sb.remaining()
                for (i in 0 until n) dst[i] = sb.get(i) / 32768f
                n
            }
        }
    }

    /** Downmix the interleaved frames of [interleaved] into mono [dst]; 1ch is copied unless [dst] is the same array. */
    fun downmix(interleaved: FloatArray, frames: Int, channels: Int, dst: FloatArray) {
        // Frame f reads from index f·channels upward, and earlier frames wrote only below f, so
        // dst may be the same array as interleaved.
        when (channels) {
            1 -> if (dst !== interleaved) interleaved.copyInto(dst, 0, 0, frames)
            2 -> {
                for (f in 0 until frames) {
                    val i = f shl 1
                    dst[f] = (interleaved[i] + interleaved[i + 1]) * 0.5f
                }
            }
            4 -> {
                for (f in 0 until frames) {
                    val i = f shl 2
                    dst[f] = (interleaved[i] + interleaved[i + 1] + interleaved[i + 2] + interleaved[i + 3]) * 0.25f
                }
            }
            6 -> for (f in 0 until frames) {
                // 5.1 as FL FR FC LFE BL BR: fronts at -3dB, center at unity, LFE dropped, surrounds at -6dB.
                val i = f * 6
                dst[f] = (interleaved[i] + interleaved[i + 1]) * SQRT_HALF +
                    interleaved[i + 2] + (interleaved[i + 4] + interleaved[i + 5]) * 0.5f
            }
            else -> for (f in 0 until frames) {
                var sum = 0f
                for (c in 0 until channels) sum += interleaved[f * channels + c]
                dst[f] = sum / channels
            }
        }
    }

    fun bytesPerSample(encoding: Int): Int = when (encoding) {
        ENCODING_PCM_8BIT -> 1
        ENCODING_PCM_24BIT_PACKED -> 3
        ENCODING_PCM_32BIT, ENCODING_PCM_FLOAT -> 4
        else -> 2
    }

    private const val SQRT_HALF = 0.70710677f
}
