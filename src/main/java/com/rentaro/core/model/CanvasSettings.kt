package com.rentaro.core.model

import kotlinx.serialization.Serializable

// ── Canvas settings ───────────────────────────────────────────────────────────
@Serializable
data class CanvasSettings(
    val bg: String = "black",
    val color: Int = 0xFF111827.toInt(),
    val blur: Float = 40f,
)
