package com.rentaro.render.captions.looks.kit

/** A picture's scale, offset and rotation. */
public data class PictureDrift(
    val scale: Double,
    val x: Double,
    val y: Double,
    val rotate: Double,
)
