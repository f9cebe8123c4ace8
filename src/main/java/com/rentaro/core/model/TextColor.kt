package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Mode-aware text colour: a solid [hex] colour, or a gradient built from [stops] at [angle].
 */
@Serializable
data class TextColor(
    val mode: String = "solid",
    val hex: String? = null,
    val stops: List<GradientStop>? = null,
    val angle: Float? = null,
    val level: String? = null,
) {
    /** True iff the colour is a gradient with at least 2 stops. */
    val isGradient: Boolean
        get() = mode == "gradient" && (stops?.size ?: 0) >= 2
}
