package com.rentaro.render.ai

import com.rentaro.core.ai.Faces

/** Captured arguments of an [AiPass] program callback. */
internal class SdfUniformsCall(
    val pass: AiPass,
    val shapes: Faces.Shapes,
    val w: Double,
    val h: Double,
    val range: Float
) : Function1<FxGl.Prog, Any?> {
  /**
   * Passes the program plus the captured values to AiPass.sdfUniforms.
   */
  override fun invoke(prog: FxGl.Prog): Any? = pass.sdfUniforms(prog, shapes, w, h, range)
}
