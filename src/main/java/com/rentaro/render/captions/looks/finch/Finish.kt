/*
 * Internal immutable value holding a kind, an em depth, an optional lift, an Ink and two flags.
 */
package com.rentaro.render.captions.looks.finch

internal data class Finish(
  val kind: String,
  val depthEm: Double,
  val lift: FinchLift?,
  val ink: Ink,
  val lite: Boolean,
  val shadowOff: Boolean,
)
