/*
 * Immutable value pairing a color string with two double offsets, dxEm and dyEm.
 */
package com.rentaro.render.captions.looks.finch

data class FinchLift(val color: String, val dxEm: Double, val dyEm: Double)
