package com.rentaro.render.matte

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.rentaro.core.model.FaceTrack
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.gpu.SubjectMask

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.sequences.asSequence

import org.json.JSONObject

/**
 * Reader for a mask pack: per-frame soft-matte images with a file-offset index.
 * Layout: 4-byte LE manifest length · UTF-8 JSON manifest · concatenated images.
 *
 * Decode-on-demand: seek + read the one frame's bytes and decode to ARGB_8888.
 */
class MaskPack private constructor(
    private val file: RandomAccessFile,
    val fps: Float,
    val width: Int,
    val height: Int,
    val srcWidth: Int,
    val srcHeight: Int,
    val durationMs: Long,
    private val indices: IntArray,
    private val offsets: LongArray,
    private val lengths: IntArray,
    /** Primary person's subject geometry from the manifest's `faceTrack`, or null when
     * the pack has none or its arrays are empty or of unequal length. */
    val faceTrack: FaceTrack? = null,
    /** Mask area per index, from the manifest's `areas` object. */
    val areas: Map<Int, Float> = emptyMap(),
) : SubjectMask, PersonMask, Closeable {

    /** Source time (ms) of stored frame [index], or 0 when out of range. */
    fun timeMsOf(index: Int): Double =
        if (index in indices.indices) indices[index] / fps * 1000.0 else 0.0

    /** Original-clip frame number ([indices] value) of stored frame [index], or -1. */
    fun frameOf(index: Int): Int =
        if (index in indices.indices) indices[index] else -1

    /**
     * Aspect comes from the source video dimensions, not from the stored mask size.
     */
    override val aspect: Float get() = srcWidth.toFloat() / srcHeight

    /** Stored-frame index whose time is nearest [timeUs] within one source frame, or -1. */
    override fun indexAt(timeUs: Long): Int {
        if (indices.isEmpty() || timeUs < 0) return -1
        // Converts to a source frame number. Example: 1,500,000 µs at 30 fps is frame 45.
        val f = (timeUs / 1_000_000.0 * fps).roundToInt()
        var lo = 0; var hi = indices.size - 1
        // Lower-bound binary search. It relies on the manifest listing frames in ascending idx
        // order, which is not checked.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (indices[mid] < f) lo = mid + 1 else hi = mid }
        // The earlier neighbour wins only when strictly closer; on a tie the later frame is kept.
        if (lo > 0 && abs(indices[lo - 1] - f) < abs(indices[lo] - f)) lo--
        return if (abs(indices[lo] - f) <= 1) lo else -1
    }

    /** True when a stored frame lies within one source frame of [timeUs]. */
    override fun liveAt(timeUs: Long): Boolean = indexAt(timeUs) >= 0

    /** Decode keyframe [index] to ARGB_8888, or null. Each call re-reads + decodes
     * — callers own caching. */
    override fun bitmap(index: Int): Bitmap? {
        if (index !in indices.indices) return null
        val n = lengths[index]
        val buf = ByteArray(n)
        // Seek and read share one file pointer, so concurrent decodes must not interleave.
        synchronized(file) {
            file.seek(offsets[index])
            file.readFully(buf)
        }
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        // Returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(buf, 0, n, opts)
    }

    /** Same mask decoded with an integer downsample (at least 1). */
    fun bitmapSampled(index: Int, sample: Int): Bitmap? {
        if (index !in indices.indices) return null
        val n = lengths[index]
        val buf = ByteArray(n)
        synchronized(file) {
            file.seek(offsets[index])
            file.readFully(buf)
        }
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
            // Values below 1 are raised to 1. BitmapFactory treats the sample as a power of two,
            // rounding down.
            inSampleSize = sample.coerceAtLeast(1)
        }
        return BitmapFactory.decodeByteArray(buf, 0, n, opts)
    }

    /**
     * Takes the same lock as the reads, so the file cannot close in the middle of a frame read.
     */
    override fun close() = synchronized(file) { file.close() }

    companion object {
        fun open(f: File): MaskPack {
            val raf = RandomAccessFile(f, "r")
            return try {
                val lenBuf = ByteArray(4).also { raf.readFully(it) }
                // Little-endian assembly. A set top bit yields a negative length, which the check
                // below rejects.
                val mlen = (lenBuf[0].toInt() and 0xff) or
                    ((lenBuf[1].toInt() and 0xff) shl 8) or
                    ((lenBuf[2].toInt() and 0xff) shl 16) or
                    ((lenBuf[3].toInt() and 0xff) shl 24)
                // Checked before allocating, so a corrupt header cannot request a huge buffer or
                // read past the end.
                require(mlen > 0 && 4L + mlen <= raf.length()) { "mask pack: bad manifest length" }
                val man = JSONObject(String(ByteArray(mlen).also { raf.readFully(it) }, Charsets.UTF_8))
                require(man.optInt("v") == 2 && man.optString("kind") == "masks") {
                    "mask pack: not a v2 masks pack"
                }
                val frames = man.getJSONArray("frames")
                val n = frames.length()
                val indices = IntArray(n)
                val offsets = LongArray(n)
                val lengths = IntArray(n)
                // Images follow the header back to back. Example: mlen 200 with lengths 1000 and
                // 1200 gives offsets 204 and 1204.
                var off = 4L + mlen
                for (i in 0 until n) {
                    val fr = frames.getJSONObject(i)
                    indices[i] = fr.getInt("idx")
                    lengths[i] = fr.getInt("len")
                    offsets[i] = off
                    off += lengths[i]
                }
                require(off <= raf.length()) { "mask pack: truncated" }
                val faceObj = man.optJSONObject("faceTrack")
                fun doubleList(name: String): List<Double> {
                    val arr = faceObj?.optJSONArray(name) ?: return emptyList()
                    // Missing or non-numeric entries become NaN rather than failing.
                    return List(arr.length()) { arr.optDouble(it) }
                }

                val faceTrack = faceObj?.let {
                    FaceTrack(
                        v = 1,
                        t = doubleList("t"),
                        cx = doubleList("cx"),
                        headTop = doubleList("headTop"),
                        faceTop = doubleList("faceTop"),
                        faceBottom = doubleList("faceBottom"),
                        aspect = it.optDouble("aspect").takeUnless { a -> a.isNaN() },
                    ).takeIf { p -> p.t.isNotEmpty()
                        && p.cx.size == p.t.size && p.headTop.size == p.t.size
                        && p.faceTop.size == p.t.size && p.faceBottom.size == p.t.size }
                }
                val areasObj = man.optJSONObject("areas")
                val areas = areasObj?.let { o ->
                    o.keys().asSequence()
                        .mapNotNull { k -> k.toIntOrNull()?.let { it to o.optDouble(k).toFloat() } }
                        .toMap()
                } ?: emptyMap()
                MaskPack(
                    raf,
                    man.getDouble("fps").toFloat(),
                    man.getInt("width"), man.getInt("height"),
                    man.getInt("srcWidth"), man.getInt("srcHeight"),
                    man.optLong("durationMs"),
                    indices, offsets, lengths,
                    faceTrack, areas,
                )
            } catch (e: Exception) {
                // Any failure closes the file before rethrowing. On success the open file is owned
                // by the returned pack.
                raf.close()
                throw e
            }
        }
    }
}
