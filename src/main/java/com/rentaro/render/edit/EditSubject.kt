package com.rentaro.render.edit

import android.graphics.Bitmap
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainTrack
import com.rentaro.render.gpu.SubjectMask

/**
 * Maps editor output time onto the source time of the main track's segments for the subject
 * mask, and places the mask through the clip's look.
 */
class EditSubject(
    private val segs: List<EditSeg>,
    private val inner: SubjectMask,
    /** Output ms → the look of the clip there. Null = no placement. */
    private val clipAt: ((Double) -> ClipLook?)? = null,
    private val picW: Int = 0,
    private val picH: Int = 0,
) : SubjectMask {

    // Placement state shared by all calls; guarded by its own lock.
    private val frame = ClipFrame()

    /** Places the mask for the clip at [timeUs] into [m] and [rect]; false without a clip
     *  look or a picture size. */
    override fun placeAt(timeUs: Long, outW: Int, outH: Int, m: FloatArray, rect: FloatArray): Boolean {
        val at = clipAt ?: return false
        val ms = timeUs / 1000.0
        val look = at(ms) ?: return false
        // Picture sizes default to 0, so placement stays off until both are given, even when a
        // clip look exists.
        if (picW <= 0 || picH <= 0) return false
        // The lock spans the whole placement so concurrent calls never interleave their use of
        // frame.
        synchronized(frame) {
            MaskPlacement.place(
                frame, look, ms, outW, outH, picW, picH, m, rect
            )
        }
        return true
    }

    override fun indexAt(timeUs: Long): Int {
        // With no segments, time passes straight through, as in EditClock.
        if (segs.isEmpty()) return inner.indexAt(timeUs)
        val mainMs = timeUs / 1000.0
        // No source picture over a main-track gap.
        val si = MainTrack.segIndexAt(segs, mainMs)
        // -1 means no mask index over a gap or a non-primary segment.
        if (si < 0 || !segs[si].isPrimary) return -1
        // Same ms-to-µs mapping as EditClock, so the mask indexes the same source frame as the
        // picture.
        val srcUs = (MainTrack.outToSrc(segs, mainMs) * 1000.0).toLong()
        return inner.indexAt(srcUs)
    }

    override fun bitmap(index: Int): Bitmap? = inner.bitmap(index)

    override val aspect: Float get() = inner.aspect

    override val version: Long get() = inner.version
}
