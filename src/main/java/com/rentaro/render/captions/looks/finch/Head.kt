/*
 * Immutable value holding five head measurements (cx, top, faceTop, chin, half), compared by
 * value.
 */
package com.rentaro.render.captions.looks.finch

data class Head(
  val cx: Double,
  val top: Double,
  val faceTop: Double,
  val chin: Double,
  val half: Double,
)
