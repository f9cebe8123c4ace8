/*
 * Pairs a left and a right result, each given as two doubles.
 */
package com.rentaro.render.captions.looks.kit

data class FreeAtResult(
    val left: Pair<Double, Double>,
    val right: Pair<Double, Double>
)
