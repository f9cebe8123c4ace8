package com.rentaro.render.captions.looks.kit

/** The move [insideShift] gives along x and y. */
data class InsideShiftResult(val dx: Double, val dy: Double)
