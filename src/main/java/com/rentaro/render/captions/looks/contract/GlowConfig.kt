package com.rentaro.render.captions.looks.contract

/**
 * A glow colour with an optional strength.
 */
data class GlowConfig(
    val hex: String,
    val strength: Double? = null,
)
