/*
 * Serializable data holding a float that defaults to 80 and a required list of doubles.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CorrectStage(
    val k: Float = 80f,
    val v: List<Double>,
)
