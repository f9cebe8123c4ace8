package com.rentaro.app.ui.editor.room

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.rentaro.core.room.Grey
import com.rentaro.core.room.RoomFrames
import com.rentaro.core.room.RoomMeasure
import com.rentaro.render.matte.MaskPack
import java.io.Closeable
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The room engine's frames read on the phone: the source video decoded at [RoomMeasure.sampleTimes],
 * scaled to [RoomMeasure.LONG_SIDE] and turned grey, with the person map from the cutout's mask pack
 * ([mask]; none means no person is known). All frames are decoded up front, reporting 0..1 to
 * [onProgress]; decoding stops early (fewer frames) once [isCancelled] holds.
 */
class RoomFramesOnPhone(
    sourcePath: String,
    durationMs: Long,
    mask: File?,
    onProgress: (Double) -> Unit = {},
    isCancelled: () -> Boolean = { false },
) : RoomFrames, Closeable {
    private val times = ArrayList<Double>()
    private val greys = ArrayList<Grey>()
    private val persons = ArrayList<FloatArray>()

    init {
        val all = RoomMeasure.sampleTimes(durationMs / 1000.0)
        val pack = mask?.let { runCatching { MaskPack.open(it) }.getOrNull() }
        val mr = MediaMetadataRetriever()
        try {
            mr.setDataSource(sourcePath)
            for ((i, t) in all.withIndex()) {
                if (isCancelled()) break
                val bmp = frameAt(mr, t) ?: break
                val g = greyOf(bmp)
                bmp.recycle()
                times += t; greys += g
                persons += personOf(pack, t, g.w, g.h)
                onProgress((i + 1).toDouble() / all.size)
            }
        } finally {
            runCatching { mr.release() }
            pack?.close()
        }
    }

    override val count: Int get() = greys.size
    override fun grey(index: Int): Grey = greys[index]
    override fun person(index: Int): FloatArray = persons[index]
    override fun time(index: Int): Double = times[index]
    override fun close() { greys.clear(); persons.clear(); times.clear() }

    private fun frameAt(mr: MediaMetadataRetriever, t: Double): Bitmap? {
        val us = (t * 1_000_000).toLong()
        val full = mr.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST) ?: return null
        val k = RoomMeasure.LONG_SIDE.toFloat() / max(full.width, full.height)
        if (k >= 1f) return full
        val small = Bitmap.createScaledBitmap(full, max(1, (full.width * k).roundToInt()), max(1, (full.height * k).roundToInt()), true)
        if (small !== full) full.recycle()
        return small
    }

    private fun greyOf(b: Bitmap): Grey {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val g = Grey(b.width, b.height)
        for (i in px.indices) {
            val c = px[i]
            g.px[i] = (0.299f * (c shr 16 and 0xFF) + 0.587f * (c shr 8 and 0xFF) + 0.114f * (c and 0xFF)) / 255f
        }
        return g
    }

    /** The person's soft matte at [t], resampled to [w]×[h] (0 = background); zeros without a mask. */
    private fun personOf(pack: MaskPack?, t: Double, w: Int, h: Int): FloatArray {
        val out = FloatArray(w * h)
        val idx = pack?.indexAt((t * 1_000_000).toLong()) ?: -1
        val m = if (idx >= 0) pack?.bitmap(idx) else null
        if (m == null) return out
        val s = Bitmap.createScaledBitmap(m, w, h, true)
        val px = IntArray(w * h)
        s.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) out[i] = (px[i] shr 16 and 0xFF) / 255f * ((px[i] ushr 24) / 255f)
        if (s !== m) s.recycle()
        m.recycle()
        return out
    }

    companion object {
        /** One full-size still of [sourcePath] at [t] seconds, or null when nothing decodes there. */
        fun still(sourcePath: String, t: Double): Bitmap? {
            val mr = MediaMetadataRetriever()
            return try {
                mr.setDataSource(sourcePath)
                mr.getFrameAtTime((t * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
            } catch (_: Exception) {
                null
            } finally {
                runCatching { mr.release() }
            }
        }
    }
}
