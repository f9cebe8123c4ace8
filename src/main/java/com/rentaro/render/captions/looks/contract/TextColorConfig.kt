/*
 * Text color as a required mode plus optional hex, gradient stops and angle.
 */
package com.rentaro.render.captions.looks.contract

data class TextColorConfig(
    val mode: String,
    val hex: String? = null,
    val stops: List<GradientStop>? = null,
    val angle: Double? = null,
)
