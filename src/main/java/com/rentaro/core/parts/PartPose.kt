package com.rentaro.core.parts

import com.rentaro.core.model.AnimPose

/** An animation pose placed at (x, y). */
data class PartPose(
    val pose: AnimPose,
    val x: Double,
    val y: Double,
)
