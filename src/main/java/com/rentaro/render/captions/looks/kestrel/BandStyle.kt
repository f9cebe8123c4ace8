/*
 * Immutable band styling where color, alpha, tiltDeg and thickOfH are required, and face, ink,
 * edge and the dy, wordsDy, leadDy and from values default to null.
 */
package com.rentaro.render.captions.looks.kestrel

data class BandStyle(
  val color: String,
  val alpha: Double,
  val tiltDeg: Double,
  val thickOfH: Double,
  val face: KFace? = null,
  val ink: String? = null,
  val edge: BandEdge? = null,
  val dy: Double? = null,
  val wordsDy: Double? = null,
  val leadDy: Double? = null,
  val from: Double? = null,
)
