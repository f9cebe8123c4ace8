/*
 * Holds a row's items and spacing values; only drops can be reassigned after construction.
 */
package com.rentaro.render.captions.looks.lark

data class Row(
    val items: List<Item>,
    val gap: Double,
    val indent: Double,
    var drops: List<Double>? = null,
    val bend: Double? = null,
    val tilt: Double? = null,
)
