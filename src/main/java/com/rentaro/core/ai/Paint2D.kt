package com.rentaro.core.ai

/** A 2D paint: a solid color, or a linear or radial gradient through
 *  color stops. */
sealed class Paint2D {
    class Solid(val rgb: Int, val a: Double) : Paint2D()
    /**
     * Stops are kept as given; nothing here sorts or checks them.
     */
    class Linear(
        val x0: Double, val y0: Double, val x1: Double, val y1: Double,
        val stops: List<Stop>) : Paint2D()
    class Radial(val cx: Double, val cy: Double, val r: Double,
                 val stops: List<Stop>) : Paint2D()
    class Stop(val at: Double, val rgb: Int, val a: Double)
}
