package com.rentaro.render.ai

import com.rentaro.core.ai.Faces

/** Captured arguments of an [AiPass] program callback. */
internal class SdfUniformsCall(
    val pass: AiPass,
    val shapes: Faces.Shapes,
    val x: Double,
    val y: Double,
    val scale: Float
) : Function1<FxGl.Prog, Any?> {
  /**
   * Passes the captured values plus the program to AiPass.lambda87.
   */
  override fun invoke(prog: FxGl.Prog): Any? = pass.sdfUniforms(prog, shapes, x, y, scale)
}
