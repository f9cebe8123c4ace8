package com.rentaro.render.captions.looks.kestrel

/**
 * How a small run of text is set: its face, colour, letter tracking (in em) and size multiplier.
 */
data class SmallTreatment(val face: KFace, val color: String, val trackingEm: Double, val sizeMul: Double)
