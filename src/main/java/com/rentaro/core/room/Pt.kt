package com.rentaro.core.room

/** A corner [Corners.find] picked on the pixel grid; [Flow.track] follows it in sub-pixel floats. */
class Pt(x: Int, y: Int) {
    val x = x.toFloat()
    val y = y.toFloat()
}
