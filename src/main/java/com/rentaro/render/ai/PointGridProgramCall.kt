/*
 * Holds a point grid's scale, dimensions, angle and four float arrays, and on invoke hands them
 * with the program to AiPass.lambda36.
 */
package com.rentaro.render.ai

/** Captured arguments of an [AiPass] program callback. */
class PointGridProgramCall(
    val scale: Float,
    val rows: Int,
    val cols: Int,
    val depth: Int,
    val angle: Float,
    val xs: FloatArray,
    val ys: FloatArray,
    val zs: FloatArray,
    val ws: FloatArray
) : Function1<FxGl.Prog, Any?> {
  override fun invoke(prog: FxGl.Prog): Any? =
      AiPass.lambda36(scale, rows, cols, depth, angle, xs, ys, zs, ws, prog)
}
