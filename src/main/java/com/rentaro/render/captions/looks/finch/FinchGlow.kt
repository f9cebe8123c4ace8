/*
 * Immutable value holding a glow's color string plus spreadEm and strength doubles.
 */
package com.rentaro.render.captions.looks.finch

data class FinchGlow(val color: String, val spreadEm: Double, val strength: Double)
