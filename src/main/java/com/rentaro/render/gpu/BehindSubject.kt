package com.rentaro.render.gpu

import android.graphics.Canvas
import com.rentaro.render.FrameRenderer

/**
 * Tags a composite with a [SubjectMask] so `LayerCompositorEffect` picks the subject-aware
 * [LayerCompositorProgram]. Delegates every [FrameRenderer] method to the wrapped renderer.
 */
class BehindSubject(val inner: FrameRenderer, val subject: SubjectMask) : FrameRenderer {
    /**
     * Each call passes through unchanged; only the type and [subject] differ, so output matches
     * the wrapped renderer.
     */
    override fun draw(canvas: Canvas, timeUs: Long) = inner.draw(canvas, timeUs)
    override fun planesAt(timeUs: Long): List<Plane>? = inner.planesAt(timeUs)
    override fun softOk(): Boolean = inner.softOk()
    override fun footWindowAt(timeUs: Long): FloatArray? = inner.footWindowAt(timeUs)
    override fun frameKey(timeUs: Long): Long = inner.frameKey(timeUs)
}
