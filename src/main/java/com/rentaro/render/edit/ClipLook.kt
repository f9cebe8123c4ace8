package com.rentaro.render.edit

import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import com.rentaro.core.model.MaskSettings

/**
 * The look of one timeline clip: its transform, keyframes, animation, grade and mask, plus
 * the segment-tied extras ([box], [ai], [srcAt], [pip]).
 *
 * @param box the clip's base geometry; its shape or `contain` flag arms the contain feature.
 * @param ai the clip's AI data; its camera lock may arm blur.
 * @param srcAt clip-local time -> source time to sample. Null = none given.
 */
data class ClipLook(
    val tx: ClipTransform?,
    val kf: Map<String, List<Keyframe>>?,
    val anim: ItemAnimations?,
    val look: LookSettings?,
    val mask: MaskSettings?,
    val clipOutA: Double,
    val lenMs: Double,
    val box: ClipFrame.Box? = null,
    val ai: ClipAi? = null,
    val srcAt: ((clipMs: Double) -> Double)? = null,
    /** Picture-in-picture frame of this clip. Null = none. */
    val pip: PipFrame? = null,
) {
    /** The render features this clip needs: the grade's own, plus what the animation, mask,
     *  AI data and framing of the clip arm. */
    fun features(): GradeProgram.Features {
        // Only keyframes on an adjustment key count here; a null or empty map, or transform-only
        // keys, leave this false.
        val hasAdj = kf != null && kf.keys.any { it in Looks.ADJUSTMENTS }
        // Keyframed adjustments are passed in so they count toward the grade's features even when
        // the static look alone would not.
        return GradeProgram.Features.of(look, hasAdj).plus(
            GradeProgram.Features(
                anim = anim != null,
                mask = mask != null,
                canvasBlur = ai?.cam?.lock?.blur == true,
                ai = ai != null,
                frame = pip != null || box?.shape != null || (box?.contain == true),
            ),
        )
    }

    /** No transform/keyframe/animation/look/mask/box/AI/PiP data: the source frame is the output. */
    fun isIdentity(): Boolean =
        (tx == null || tx == ClipTransform()) && (kf == null || kf.isEmpty()) &&
            anim == null && look == null && mask == null && box == null && ai == null && pip == null
}
