/*
 * Pairs two Double values, w and h, compared by value as a data class.
 */
package com.rentaro.render.captions.looks.kit

data class WH(
    val w: Double,
    val h: Double,
)
