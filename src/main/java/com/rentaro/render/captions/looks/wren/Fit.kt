/*
 * Read-only result holding a list of line boxes with width, height, top and cx values.
 */
package com.rentaro.render.captions.looks.wren

internal data class Fit(
    val lines: List<LineBox>,
    val width: Double,
    val height: Double,
    val top: Double,
    val cx: Double,
)
