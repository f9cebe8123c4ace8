package com.rentaro.render.captions.looks.kit

/** The camera at time [t]: its centre and basis [r]. */
data class StageCamera(
    val t: Double,
    val centre: DoubleArray,
    val r: DoubleArray,
)
