package com.rentaro.app.ai

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.google.mediapipe.framework.image.MPImage
import com.rentaro.core.ai.Analysis
import com.rentaro.core.model.CamRaw
import java.io.File
import java.nio.ByteBuffer
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * Decoded frames of a video for the scans: each frame at a chosen time, upright, scaled to a
 * width, as RGBA bytes.
 */
object FrameSampler {

    /** One frame: [t] the time asked for and [ft] the decoded frame's own time, both in ms;
     *  [px] holds [w] × [h] RGBA pixels. */
    class Frame(val t: Double, val ft: Double, val w: Int, val h: Int, val px: ByteArray) {
        fun bitmap(): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(ByteBuffer.wrap(px))
        }

        val image: MPImage get() = Vision.image(bitmap())
    }

    /** [fromMs], then every [stepMs] up to [toMs]. */
    fun times(fromMs: Number, toMs: Number, stepMs: Double): List<Double> {
        val a = fromMs.toDouble(); val b = toMs.toDouble()
        if (stepMs <= 0 || b < a) return listOf(a)
        return (0..((b - a) / stepMs).toInt()).map { a + it * stepMs }
    }

    /**
     * Decodes [file] at [times] ([every]: every frame from the first time to the last) at
     * [width] px wide and hands each frame to [each], in time order. [onProgress] gets 0..1.
     */
    suspend fun sample(
        file: File, times: List<Double>, width: Int, every: Boolean = false,
        onProgress: (Float) -> Unit = {}, each: suspend (Frame) -> Unit,
    ) {
        val mr = MediaMetadataRetriever()
        try {
            mr.setDataSource(file.path)
            val (uw, uh) = ScanFrames.uprightSize(mr) ?: return
            val h = Math.round(width.toDouble() * uh / uw).toInt().coerceAtLeast(1)
            val at = if (!every || times.isEmpty()) times.sorted() else {
                val frames = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toDoubleOrNull()
                val dur = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()
                val step = if (frames != null && dur != null && frames > 0) dur / frames else 1000.0 / 30
                times(Math.ceil(times.min() / step) * step, times.max(), step)
            }
            for ((i, t) in at.withIndex()) {
                coroutineContext.ensureActive()
                val f = frameAt(mr, t, width, h) ?: continue
                each(f)
                onProgress((i + 1f) / at.size)
            }
        } finally {
            mr.release()
        }
    }

    /** The frame at or nearest [t] ms, scaled to [w] × [h]; null when the decoder has none there. */
    internal fun frameAt(mr: MediaMetadataRetriever, t: Double, w: Int, h: Int): Frame? {
        val bmp = mr.getScaledFrameAtTime(Math.round(t * 1000), MediaMetadataRetriever.OPTION_CLOSEST, w, h) ?: return null
        val px = ByteArray(bmp.width * bmp.height * 4)
        bmp.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(ByteBuffer.wrap(px))
        return Frame(t, t, bmp.width, bmp.height, px)
    }

    /** The camera's raw motion over a clip for stabilize: frame times and the path; null under
     *  three frames. */
    suspend fun camRaw(f: File, inMs: Long, outMs: Long, on: (Float) -> Unit): Pair<List<Long>, CamRaw>? {
        val w = Ref.IntRef(); val h = Ref.IntRef(); val prev = Ref.ObjectRef<FloatArray?>()
        val motions = ArrayList<Analysis.Motion>(); val times = ArrayList<Long>()
        sample(f, times(inMs, outMs - 40, 66.0), 256, onProgress = on, each = stabilizeFrames(w, h, prev, motions, times))
        if (times.size < 3) return null
        return times to Analysis.cameraPath(motions, w.element, h.element)
    }

    /** Every frame's 8 × 5 luma grid (in thousandths) over a clip, for flicker, with the frame times. */
    suspend fun lumaGrid(f: File, inMs: Long, outMs: Long, on: (Float) -> Unit): Pair<List<Long>, List<Int>> {
        val t = ArrayList<Long>(); val m = ArrayList<Int>()
        sample(f, listOf(inMs.toDouble(), (outMs - 30L).toDouble()), 96, true, on, FlickerSampleSink(t, m))
        return t to m
    }
}
