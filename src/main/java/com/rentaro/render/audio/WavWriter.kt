/*
 * Writes 48 kHz stereo 16-bit PCM as a WAV file. The constructor empties the file and reserves 44
 * header bytes. Each write appends one clamped frame and counts its bytes, and close fills in the
 * header with the final sizes, so every write must come before close.
 */
package com.rentaro.render.audio

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Streams interleaved-stereo 16-bit PCM to a WAV file. Header is patched on [close]. */
class WavWriter(private val file: File) : AutoCloseable {
    private val raf = RandomAccessFile(file, "rw").apply { setLength(0) }
    /**
     * Shares the file descriptor of raf, so the header that raf writes later lands over the
     * reserved zero bytes.
     */
    private val out = BufferedOutputStream(FileOutputStream(raf.fd), 65_536)
    private var dataBytes = 0L
    private val sampleBuffer = ByteArray(4)

    init { out.write(ByteArray(44)) } // reserve header

    fun write(l: Float, r: Float) {
        // Clamps to ±1 and scales, so 0.5 becomes 16383 after truncation.
        val li = (l.coerceIn(-1f, 1f) * 32767f).toInt()
        val ri = (r.coerceIn(-1f, 1f) * 32767f).toInt()
        // Writes the low byte and then the high byte of each channel, which is little-endian
        // order.
        sampleBuffer[0] = li.toByte(); sampleBuffer[1] = (li shr 8).toByte()
        sampleBuffer[2] = ri.toByte(); sampleBuffer[3] = (ri shr 8).toByte()
        out.write(sampleBuffer)
        dataBytes += 4
    }

    override fun close() {
        out.flush()
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts the 36 header bytes after this field plus the sample data, for
        // example 36 + 4 for one frame.
        h.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt())
        h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1) // PCM
            .putShort(2) // stereo
            .putInt(48000) // sample rate
            .putInt(192000) // byte rate
            .putShort(4).putShort(16) // block align, bits
        h.put("data".toByteArray()).putInt(dataBytes.toInt())
        // This runs after the flush, so every buffered sample is on disk before the header is
        // written.
        raf.seek(0)
        raf.write(h.array())
        raf.close()
    }
}
