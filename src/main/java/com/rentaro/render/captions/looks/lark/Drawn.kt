/*
 * Holds one placed piece: its offset, scale, turn, opacity, and an optional blur, which defaults
 * to none.
 */
package com.rentaro.render.captions.looks.lark

data class Drawn(
    val piece: Piece,
    val dx: Double,
    val dy: Double,
    val scale: Double,
    val turn: Double,
    val opacity: Double,
    val blur: DrawnBlur? = null,
)
