/*
 * Pairs time t with corner points; equals compares those arrays by reference.
 */
package com.rentaro.render.captions.looks.kit

data class ReadAreaSample(
    val t: Double,
    val corners: List<DoubleArray>,
)
