package com.rentaro.render.captions.looksdata

/** Ghost offset, blur sigma and colour. */
class Smudge(val dx: Float, val dy: Float, val sigma: Float, val color: Int)
