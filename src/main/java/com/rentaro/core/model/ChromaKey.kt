package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Chroma key settings for the key [color]. */
@Serializable
data class ChromaKey(
    val color: String,
    val amt: Float = 20f,
    val edge: Float = 0f,
    val spill: Float = 0f,
    val shadow: Float = 0f,
)
