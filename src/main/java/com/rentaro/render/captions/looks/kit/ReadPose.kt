package com.rentaro.render.captions.looks.kit

/**
 * The generated equals/hashCode compare the centre, q and r arrays by reference.
 */
data class ReadPose(
    val t: Double,
    val centre: DoubleArray,
    val q: DoubleArray,
    val r: DoubleArray,
)
