package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, text, startMs and endMs; every other field falls back to its default
 * when absent.
 */
@Serializable
data class TWord(
    val id: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
    val emphasis: Boolean = false,
    val color: Int? = null,
    val spot: Boolean = false,
    val hidden: Boolean = false,
    val scale: Float = 1f,
    val dxPct: Float = 0f,
    val dyPct: Float = 0f,
    // Optional with defaults, so serialized words without these fields still decode (false/null).
    val unverified: Boolean = false,
    val aiTier: Int? = null,
)
