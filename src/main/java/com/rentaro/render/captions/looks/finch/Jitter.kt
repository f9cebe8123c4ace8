/*
 * Internal immutable pair of dy and tilt values, compared by value.
 */
package com.rentaro.render.captions.looks.finch

internal data class Jitter(
  val dy: Double,
  val tilt: Double,
)
