package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Per-word animation override: in/out animation, delay and duration.
 * Every field is optional and defaults to null.
 */
@Serializable
data class WordAnimOverride(
    val `in`: String? = null,
    val out: String? = null,
    val delayMs: Float? = null,
    val durMs: Float? = null,
)
