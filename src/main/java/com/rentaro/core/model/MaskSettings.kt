/*
 * Holds serializable mask parameters: a shape key plus position, size, rotation, feather, rounding
 * and inversion. The companion pairs shape keys with display labels and builds per-shape defaults.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MaskSettings(
    val shape: String,
    val x: Float = 50f, val y: Float = 50f,
    val w: Float = 60f, val h: Float = 60f,
    val rot: Float = 0f, val feather: Float = 0f,
    val round: Float = 0f, val invert: Boolean = false,
) {
    companion object {
        val SHAPES = listOf("linear" to "Linear", "mirror" to "Mirror", "circle" to "Circle",
            "rect" to "Rectangle", "heart" to "Heart", "star" to "Star")

        /**
         * For example, "mirror" yields 100 by 40 with feather 10, while "circle" keeps 60 by 60
         * and feather 0; unlisted strings are accepted unchanged.
         */
        fun default_(shape: String) = MaskSettings(
            shape = shape,
            w = if (shape == "mirror") 100f else 60f,
            h = if (shape == "mirror") 40f else 60f,
            feather = if (shape == "linear" || shape == "mirror") 10f else 0f,
        )
    }
}
