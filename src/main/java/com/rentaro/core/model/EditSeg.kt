package com.rentaro.core.model

/** A normalized output segment for rendering. A segment is primary when it has no
 *  [mediaId] and is not [still]. */
data class EditSeg(
    val clipId: String,
    val mediaId: String?,
    val still: Boolean,
    val frameMs: Long?,
    val clip: Int,
    val srcA: Double, val srcB: Double,   // source range
    val outA: Double, val outB: Double,   // output range
    val speed: Double,
    val gain: Double,
    val clipOutA: Double, var clipOutB: Double,
    val inFadeMs: Long, val outFadeMs: Long,
) {
    /**
     * A segment with a mediaId, or any still, is never primary, even if it has a clip.
     */
    val isPrimary get() = mediaId == null && !still
}
