/*
 * Immutable KFace plus nullable fill and stroke Paints, size settings, and optional side, halo,
 * tilt and stretch.
 */
package com.rentaro.render.captions.looks.kestrel

data class BigTreatment(
    val face: KFace, val fill: Paint?, val stroke: Paint?,
    val strokeEm: Double, val trackingEm: Double,
    val side: BigSide? = null, val halo: BigHalo? = null,
    val sizeMul: Double, val tiltDeg: Double? = null, val stretch: Double? = null,
)
