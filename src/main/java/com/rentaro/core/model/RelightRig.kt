package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * A lighting rig: a complete arrangement of [Light]s.
 */
@Serializable
data class RelightRig(
    val preset: String,
    val category: String,
    val lights: List<Light>,
    val brightness: Float = 0f
)
