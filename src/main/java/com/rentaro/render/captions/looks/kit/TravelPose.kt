package com.rentaro.render.captions.looks.kit

/**
 * Travel-blur source: the pose sampled at one time. `turn` is in DEGREES;
 * `scale` is a scale factor (1.0 when absent).
 */
data class TravelPose(
    val x: Double,
    val y: Double,
    val scale: Double? = null,
    val turn: Double? = null,
)
