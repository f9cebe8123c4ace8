package com.rentaro.render.captions.looks.contract

/**
 * One eye sample: where the eye sat at time `t`, and its rotation.
 */
data class EyeAtTime(
    val t: Double,
    val centre: List<Double>,
    val rot: List<Double>,
)
