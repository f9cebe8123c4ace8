package com.rentaro.core.model

import kotlinx.serialization.Serializable

// One keyframe on a numeric channel: at time `t` the channel equals `v`.
// `e` is an optional easing, omitted from the JSON when null.
@Serializable
data class GraphicKeyframe(
    val t: Long,
    val v: Float,
    // easing, (de)serialized by EaseSerializer.
    @Serializable(with = EaseSerializer::class) val e: String? = null
)
