package com.rentaro.render.captions.looks.heron

/** A small role's face, size and colour. */
data class SmallRole(val face: Face, val size: Double, val color: String)
