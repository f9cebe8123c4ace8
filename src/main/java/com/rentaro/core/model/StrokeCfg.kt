package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Text stroke settings: colour, opacity, width and an optional position. */
@Serializable
data class StrokeCfg(
    val hex: String, val opacity: Float, val width: Float,
    /** Stroke position; null when not set. */
    val position: String? = null,
)
