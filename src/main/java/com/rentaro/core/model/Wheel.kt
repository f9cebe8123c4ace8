package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * A colour-wheel reading made of hue, amount and luma. All values
 * default to zero.
 */
@Serializable
data class Wheel(
    val hue: Float = 0f,
    val amt: Float = 0f,
    val luma: Float = 0f,
)
