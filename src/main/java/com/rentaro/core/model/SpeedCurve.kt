package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Speed curve identified by [id], given as a list of control points.
 */
@Serializable
data class SpeedCurve(
    val id: String,
    val pts: List<List<Float>>,
)
