package com.rentaro.render.edit

import android.graphics.Canvas
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainTrack
import com.rentaro.render.FrameRenderer
import com.rentaro.render.gpu.Plane

/**
 * Maps editor output time onto the source time of the main track's segments before handing
 * each call to [inner]. Over a main-track gap nothing is drawn: [frameKey] answers -1 and
 * [planesAt] null.
 */
class EditClock(
    private val segs: List<EditSeg>,
    private val inner: FrameRenderer,
) : FrameRenderer {
    /** Output µs → source µs, or null over a main-track gap. Without segments, time passes
     *  straight through. */
    private fun srcUs(outUs: Long): Long? {
        // With no segments, output time is source time, so an unedited track plays through as is.
        if (segs.isEmpty()) return outUs
        val outMs = outUs / 1000.0
        // Only a primary segment has source footage under it.
        val idx = MainTrack.segIndexAt(segs, outMs)
        if (idx < 0 || !segs[idx].isPrimary) return null
        // outToSrc works in ms; the result is scaled back to µs and truncated, e.g. 1234.5678 ms
        // gives 1234567 µs.
        return (MainTrack.outToSrc(segs, outMs) * 1000.0).toLong()
    }

    override fun frameKey(timeUs: Long): Long {
        val s = srcUs(timeUs)
        // -1 keys every gap frame alike, never a source frame.
        return if (s != null) inner.frameKey(s) else -1L
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val s = srcUs(timeUs)
        // Over a gap the canvas is left untouched.
        if (s != null) inner.draw(canvas, s)
    }

    override fun planesAt(timeUs: Long): List<Plane>? =
        srcUs(timeUs)?.let { inner.planesAt(it) }

    override fun softOk(): Boolean = inner.softOk()

    /** A negative time is handed to [inner] unmapped. */
    override fun footWindowAt(timeUs: Long): FloatArray? =
        if (timeUs < 0) inner.footWindowAt(timeUs) else srcUs(timeUs)?.let { inner.footWindowAt(it) }
}
