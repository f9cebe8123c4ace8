package com.rentaro.render.graphics.layout

/** A run of text laid out at [x] within its line. */
internal class TextFrag(
    x: Float, w: Float,
    val box: Box,
    val text: String,
    var baselineY: Float,
    val ellipsis: Boolean = false,
) : Frag(x, w)
