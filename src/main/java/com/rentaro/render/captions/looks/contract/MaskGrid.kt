package com.rentaro.render.captions.looks.contract

/**
 * A mask sampled on a grid of cols x rows alpha values. `full` defaults to 1.0.
 */
class MaskGrid(
    val cols: Int,
    val rows: Int,
    val alpha: FloatArray,
    val full: Double = 1.0
)
