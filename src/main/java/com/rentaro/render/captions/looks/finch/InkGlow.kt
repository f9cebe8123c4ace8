/*
 * Internal glow settings (colour, radius and strength), compared field by field as a data class.
 */
package com.rentaro.render.captions.looks.finch

internal data class InkGlow(
  val color: String,
  val radius: Double,
  val strength: Double,
)
