/*
 * Reads windows of headerless little-endian 16-bit PCM from a file, with sample i at byte 2i, and
 * deletes the file on close unless it is kept.
 */
package com.rentaro.media.audio

import java.io.File
import java.io.RandomAccessFile
import kotlin.ranges.coerceIn

class FilePcmSource(
    val file: File,
    override val sampleCount: Long,
    override val sampleRate: Int = 16000,
    private val keepFile: Boolean = false
) : PcmSource {
    private val raf = RandomAccessFile(file, "r")

    /**
     * Synchronized because seek and readFully share one file pointer. Ranges are clamped, so a
     * start past the end gives an empty array.
     */
    @Synchronized
    override fun read(start: Long, count: Int): ShortArray {
        val from = start.coerceIn(0, sampleCount)
        val n = ((start + count).coerceIn(0, sampleCount) - from).toInt()
        val bytes = ByteArray(n shl 1)
        raf.seek(from shl 1)
        raf.readFully(bytes)
        val out = ShortArray(n)
        for (i in out.indices) {
            val p = i shl 1
            out[i] = ((bytes[p].toInt() and 0xFF) or (bytes[p + 1].toInt() shl 8)).toShort()
        }
        return out
    }

    override fun close() {
        raf.close()
        if (!keepFile) file.delete()
    }
}
