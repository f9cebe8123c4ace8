/*
 * Holds one placement result: slot, rows, px, two flags and ax, ay.
 */
package com.rentaro.render.captions.looks.finch

data class Placement(
    val slot: String,
    val rows: List<Row>,
    val px: Double,
    val leadIn: Boolean? = null,
    val behind: Boolean,
    val ax: Double,
    val ay: Double,
)
