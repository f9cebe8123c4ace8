package com.rentaro.render.graphics.layout

/**
 * Sealed with three forms, so a `when` over it needs no else branch.
 */
sealed class LineHeight {
    class Px(val px: Float) : LineHeight()

    /** Unitless multiplier (CSS unitless `line-height`). */
    class Mult(val k: Float) : LineHeight()

    data object Normal : LineHeight()
}
