/*
 * Holds one clip's serializable settings: an id and in/out times are required, and every other
 * property is optional or has a default.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx serialization, any field with a default may be missing from the input
 * and becomes null, 1f or 0L, but id, inMs and outMs must be present.
 */
@Serializable
data class MainClip(
    val id: String,
    val mediaId: String? = null,
    val freezeAt: Long? = null,
    val inMs: Long,
    val outMs: Long,
    val tx: ClipTransform? = null,
    val kf: Map<String, List<Keyframe>>? = null,
    val look: LookSettings? = null,
    val mask: MaskSettings? = null,
    val anim: ItemAnimations? = null,
    val ai: ClipAi? = null,
    val speed: Float = 1f,
    val curve: SpeedCurve? = null,
    val gain: Float = 1f,
    val inFadeMs: Long = 0L,
    val outFadeMs: Long = 0L,
    val sound: SoundChain? = null,
    val cutJoin: String? = null,
    val cutFrom: Long? = null,
    val cutTo: Long? = null
)
