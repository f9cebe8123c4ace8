package com.rentaro.core.model

import kotlinx.serialization.Serializable

// ── CAM RAW ──
@Serializable
data class CamRaw(
    val x: List<Double>,
    val y: List<Double>,
    val a: List<Double>,
    val z: List<Double>,
)
