package com.rentaro.render.captions.looks.contract

/** A 2D camera move at time [t]. */
data class CameraMove2d(
    val t: Double,
    val dx: Double,
    val dy: Double,
    val scale: Double? = null,
    val rotate: Double? = null,
)
