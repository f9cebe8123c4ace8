package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Serializable auto-stage settings: a factor [k] (default 80) and the lists [t], [lo], [hi] and [g]. */
@Serializable
data class AutoStage(
    val k: Float = 80f,
    val t: List<Long>,
    val lo: List<Double>,
    val hi: List<Double>,
    val g: List<Double>,
)
