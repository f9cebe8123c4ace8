package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** A cutout stroke with its time bounds in milliseconds. */
@Serializable
data class CutoutStroke(
    val id: String,
    val mode: String,
    val startMs: Double,
    val endMs: Double,
    val pts: List<Float>,
    val r: Float,
)
