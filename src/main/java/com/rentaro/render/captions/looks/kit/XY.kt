package com.rentaro.render.captions.looks.kit

/** A plain point or pair along x and y. */
data class XY(val x: Double, val y: Double)
