/*
 * Internal immutable value pairing face and side strings with an optional InkGlow.
 */
package com.rentaro.render.captions.looks.finch

internal data class Ink(
  val face: String,
  val side: String,
  val glow: InkGlow?,
)
