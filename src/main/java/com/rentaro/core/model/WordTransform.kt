package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Per-word transform. */
@Serializable
data class WordTransform(
    val dx: Float? = null,
    val dy: Float? = null,
    /** Combined scale. */
    val s: Float? = null,
    val sx: Float? = null,
    val sy: Float? = null,
    /** Rotation. */
    val r: Float? = null,
    val mirror: String? = null,
)
