/*
 * Holds a measure string and tracking, with gapEm defaulting to null when it is omitted.
 */
package com.rentaro.render.captions.looks.finch

data class Measurer(
  val measure: String,
  val tracking: Double,
  val gapEm: Double? = null,
)
