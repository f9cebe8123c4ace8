/*
 * Serializable canvas settings: fill name, hex colour and whether video sound plays.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Decoding falls back to each default when a field is absent.
 */
@Serializable
data class ProjectCanvas(
    val fill: String = "black",
    val hex: String = "#000000",
    val videoSound: Boolean = true,
)
