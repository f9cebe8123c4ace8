package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Face track stored as parallel lists: `t`, `cx`, `cy` and `h`, plus an `aspect` value.
 */
@Serializable
data class FaceTrackLite(
    val t: List<Long>,
    val cx: List<Double>,
    val cy: List<Double>,
    val h: List<Double>,
    val aspect: Double,
)
