/*
 * Holds one light's settings as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoded input may omit any field and that default fills in.
 */
@Serializable
data class Light(
    val type: String = "point",
    val obj: String = "both",
    val color: String = "#ffffff",
    val intensity: Float = 60f,
    val radius: Float = 60f,
    val distance: Float = 40f,
    val highlights: Float = 20f,
    val x: Float = 0.5f,
    val y: Float = 0.3f,
    val move: Float = 0f,
    val colorSpeed: Float = 0f,
    val blink: Float = 0f,
    val off: Boolean = false,
)
