/*
 * Serializable keyframe pairing a Long t with a Float v; e is optional and decodes as null when
 * absent.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Keyframe(
    val t: Long,
    val v: Float,
    /** Easing, serialized through [EaseSerializer]. */
    @Serializable(with = EaseSerializer::class)
    val e: String? = null,
)
