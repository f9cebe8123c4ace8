/*
 * Serializable value record; only the list of doubles must be supplied, since every other field
 * has a default.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MatchStage(
    val k: Float = 80.0f,
    val m: List<Double>,
    val ref: String? = null,
)
