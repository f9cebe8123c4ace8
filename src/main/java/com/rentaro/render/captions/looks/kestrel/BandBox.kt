/*
 * Immutable band placement holding cx, cy, tiltDeg, thick, a LineBox and an upper flag.
 */
package com.rentaro.render.captions.looks.kestrel

data class BandBox(
  val cx: Double,
  val cy: Double,
  val tiltDeg: Double,
  val thick: Double,
  val line: LineBox,
  val upper: Boolean,
)
