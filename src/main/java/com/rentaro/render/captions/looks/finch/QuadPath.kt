package com.rentaro.render.captions.looks.finch

/**
 * A quadratic Bézier row from (x0, y0) via control point (qx, qy) to (x1, y1),
 * with its length and sampled points.
 */
class QuadPath(
    val x0: Double, val y0: Double,
    val qx: Double, val qy: Double,
    val x1: Double, val y1: Double,
    val len: Double,
    val pts: List<DoubleArray>,
    val cum: DoubleArray,
) : RowPath() {
    /**
     * A plain class, so QuadPath equality is by identity; kind is always "quad".
     */
    override val kind = "quad"
}
