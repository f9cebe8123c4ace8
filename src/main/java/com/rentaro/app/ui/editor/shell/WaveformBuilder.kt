package com.rentaro.app.ui.editor.shell

import android.content.Context
import android.net.Uri

import com.rentaro.media.audio.AudioExtractor

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Peak envelope of a source's audio track, cached as waveform.bin in the given directory.
 *  The audio is extracted with AudioExtractor to a temporary 16-bit WAV file. */
object WaveformBuilder {
    private const val BUCKET = 640   // PCM samples per peak bucket

    suspend fun load(ctx: Context, source: File, dir: File): FloatArray? = withContext(Dispatchers.IO) {
        val out = File(dir, "waveform.bin")
        if (out.exists()) {
            runCatching { read(out) }.getOrNull()?.let { return@withContext it }
            out.delete()   // unreadable cache; rebuilt below
        }
        val wav = File(dir, "wave_tmp.wav")
        try {
            AudioExtractor(ctx).extract(Uri.fromFile(source), wav)
            peaks(wav).also { write(out, it) }
        } catch (_: Throwable) {
            null        // extraction or decoding failed
        } finally { wav.delete() }
    }

    private fun peaks(wav: File): FloatArray = RandomAccessFile(wav, "r").use { f ->
        val samples = ((f.length() - 44) / 2).toInt().coerceAtLeast(0)
        // Rounds up: 1000 samples make 2 buckets, the last holding 360.
        val out = FloatArray((samples + BUCKET - 1) / BUCKET)
        val buf = ByteArray(BUCKET * 2)
        f.seek(44)
        // Starts above zero so silent audio divides safely and stays all zeros.
        var norm = 1e-6f; var i = 0
        while (i < out.size) {
            // A short read fills a partial bucket; an odd trailing byte is ignored.
            val n = f.read(buf)
            if (n <= 0) break
            var peak = 0f
            val bb = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN)
            while (bb.remaining() >= 2) peak = maxOf(peak, abs(bb.short.toFloat()) / 32768f)
            out[i] = peak; norm = maxOf(norm, peak); i++
        }
        for (k in 0 until i) out[k] = (out[k] / norm).coerceIn(0f, 1f)   // normalize to the loudest bucket
        out
    }

    private fun write(f: File, a: FloatArray) {
        // Layout is an int count followed by that many floats, both big-endian.
        DataOutputStream(f.outputStream().buffered()).use { d -> d.writeInt(a.size); a.forEach { d.writeFloat(it) } }
    }

    private fun read(f: File): FloatArray =
        DataInputStream(f.inputStream().buffered()).use { d -> FloatArray(d.readInt()) { d.readFloat() } }
}
