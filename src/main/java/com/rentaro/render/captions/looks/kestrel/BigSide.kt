/*
 * Immutable value made of a color string, an em depth and a degree angle.
 */
package com.rentaro.render.captions.looks.kestrel

data class BigSide(val color: String, val depthEm: Double, val angleDeg: Double)
