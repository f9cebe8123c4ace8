package com.rentaro.render.captions.looks.wren

/** A motion pose: opacity, offset, scale. */
data class Pose(
    val opacity: Double,
    val dx: Double,
    val dy: Double,
    val scale: Double,
)
