package com.rentaro.app.ai

import com.rentaro.core.ai.Analysis
import kotlin.jvm.internal.Ref

// Per-frame hook for stabilize: records the frame size, the frame's motion from the previous frame
// (none for the first frame or after a size change) and the frame's time.
internal fun stabilizeFrames(
    w: Ref.IntRef, h: Ref.IntRef, prev: Ref.ObjectRef<FloatArray?>, motions: ArrayList<Analysis.Motion>,
    times: ArrayList<Long>,
): suspend (FrameSampler.Frame) -> Unit = { f ->
    w.element = f.w; h.element = f.h
    val luma = Analysis.lumaPlane(f.px, f.w, f.h)
    motions += if (prev.element == null || prev.element!!.size != luma.size) Analysis.Motion(0.0, 0.0, 0.0, 0.0)
    else Analysis.estimateMotion(prev.element!!, luma, f.w, f.h, 18)
    times += Math.round(f.t)
    prev.element = luma
}
