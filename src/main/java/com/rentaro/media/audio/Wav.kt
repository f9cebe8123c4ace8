package com.rentaro.media.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal RIFF/WAVE (PCM) support: 44-byte-header PCM16 files.
 */
object Wav {

    const val HEADER_BYTES = 44

    /**
     * Build a canonical RIFF/WAVE/PCM header for [dataBytes] of PCM at [sampleRate] Hz
     * (mono, 16 bits by default).
     *
     * Layout:
     * `RIFF <36+n LE> WAVE fmt <16 LE> 1 <channels> <rate> <rate*blockAlign> <blockAlign> <bits> data <n LE>`.
     */
    fun header(dataBytes: Int, sampleRate: Int, channels: Int = 1, bitsPerSample: Int = 16): ByteArray {
        val blockAlign = channels * (bitsPerSample / 8)
        // For example, 16000 Hz mono 16-bit gives blockAlign 2 and byteRate 32000.
        val byteRate = sampleRate * blockAlign
        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the whole file minus its 8-byte tag and size field, so 44 - 8 + n.
        header.put(ascii("RIFF")).putInt(36 + dataBytes).put(ascii("WAVE"))
        header.put(ascii("fmt ")).putInt(16).putShort(1) // PCM
            .putShort(channels.toShort())
            .putInt(sampleRate)
            .putInt(byteRate)
            .putShort(blockAlign.toShort())
            .putShort(bitsPerSample.toShort())
        header.put(ascii("data")).putInt(dataBytes)
        return header.array()
    }

    /**
     * Encode [length] float samples starting at [offset] into a mono PCM16 WAV file at [sampleRate].
     */
    fun encode(samples: FloatArray, sampleRate: Int, offset: Int = 0, length: Int = samples.size - offset): ByteArray {
        val dataBytes = length * 2
        val out = ByteArray(HEADER_BYTES + dataBytes)
        header(dataBytes, sampleRate).copyInto(out)
        var i = HEADER_BYTES
        for (s in offset until offset + length) {
            val v = quantize(samples[s]).toInt()
            out[i++] = v.toByte()
            out[i++] = (v shr 8).toByte()
        }
        return out
    }

    private fun readTag(b: ByteArray, at: Int): String = String(b, at, 4, Charsets.US_ASCII)

    /** Parsed WAV layout (only PCM `fmt`).
     * @property dataOffset byte offset of the `data` chunk payload
     * @property dataBytes payload bytes actually present in this buffer
     */
    data class Info(
        val sampleRate: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val dataOffset: Int,
        val dataBytes: Int,
    ) {
        // For example, 32000 bytes at 16000 Hz mono 16-bit gives 1000 ms.
        val durationMs: Long
            get() = Math.round(dataBytes.toDouble() / (sampleRate * channels * (bitsPerSample / 8)) * 1000.0)
    }

    /** Walk the chunk list (tolerating odd-size pad and non-canonical ordering) and read `fmt`/`data`.
     * @throws IllegalArgumentException unless [bytes] is RIFF/WAVE with a PCM `fmt`. */
    fun parse(bytes: ByteArray): Info {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= HEADER_BYTES && readTag(bytes, 0) == "RIFF" && readTag(bytes, 8) == "WAVE") {
            "Not a RIFF/WAVE file"
        }
        var sampleRate = 0; var channels = 0; var bits = 0; var data = -1; var dataBytes = 0
        var at = 12
        while (at + 8 <= bytes.size) {
            val tag = readTag(bytes, at)
            // Chunk sizes are unsigned 32-bit, so the mask keeps sizes above Int.MAX_VALUE from
            // turning negative.
            val size = buf.getInt(at + 4).toLong() and 0xFFFFFFFFL
            if (tag == "fmt ") {
                // The PCM fields through bitsPerSample end 24 bytes past the chunk start.
                require(at + 24 <= bytes.size) { "Malformed WAV: truncated fmt chunk" }
                val format = buf.getShort(at + 8)
                require(format == 1.toShort()) { "Unsupported WAV format $format (expected PCM)" }
                channels = buf.getShort(at + 10).toInt(); sampleRate = buf.getInt(at + 12)
                bits = buf.getShort(at + 22).toInt()
            } else if (tag == "data") { data = at + 8; dataBytes = minOf(size, (bytes.size - (at + 8)).toLong()).toInt() }
            // Odd-sized chunks carry one pad byte; for example, size 7 advances 8 + 7 + 1 = 16
            // bytes.
            val next = at.toLong() + 8 + size + (size and 1L) // word-aligned chunks
            // A chunk running past the buffer ends the walk, and any fmt/data already found are
            // kept.
            if (next > bytes.size) break
            at = next.toInt()
        }
        // sampleRate > 0 is the only sign that a fmt chunk was seen.
        require(sampleRate > 0 && data >= 0) { "Malformed WAV: missing fmt/data chunk" }
        return Info(sampleRate, channels, bits, data, dataBytes)
    }

    /**
     * Concatenate same-format PCM WAVs into one continuous WAV.
     *
     * @throws IllegalArgumentException empty list or mismatched rate/channels/bit-depth.
     */
    fun concat(chunks: List<ByteArray>): ByteArray {
        require(chunks.isNotEmpty()) { "No WAV chunks to concatenate" }
        val infos = chunks.map(::parse)
        val first = infos[0]
        require(infos.all {
            it.sampleRate == first.sampleRate && it.channels == first.channels &&
                it.bitsPerSample == first.bitsPerSample
        }) { "WAV chunks have mismatched formats" }
        val dataBytes = infos.sumOf { it.dataBytes }
        val out = ByteArray(HEADER_BYTES + dataBytes)
        header(dataBytes, first.sampleRate, first.channels, first.bitsPerSample).copyInto(out)
        var at = HEADER_BYTES
        chunks.forEachIndexed { i, c ->
            c.copyInto(out, at, infos[i].dataOffset, infos[i].dataOffset + infos[i].dataBytes)
            at += infos[i].dataBytes
        }
        return out
    }

    private fun ascii(s: String): ByteArray = s.toByteArray(Charsets.US_ASCII)

    /**
     * Int16 PCM -> float with an asymmetric `32768.0`/`32767.0` divisor.
     */
    fun dequantize(v: Short): Float =
        v / (if (v < 0) 32768f else 32767f)

    /**
     * Float -> int16: clip to [-1,1], scale asymmetrically (`32768.0`/`32767.0`) and truncate
     * toward zero.
     */
    fun quantize(x: Float): Short {
        val clamped = x.coerceIn(-1f, 1f)
        // This maps -1 to -32768 and 1 to 32767, the full int16 range.
        val scaled = clamped * (if (clamped < 0f) 32768f else 32767f)
        // For example, 0.5 becomes 16383 and -0.5 becomes -16384.
        return scaled.toInt().toShort()
    }
}
