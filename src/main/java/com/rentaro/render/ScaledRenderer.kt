/*
 * Wraps another renderer and applies one uniform scale to both its Canvas drawing and its planes;
 * frame keys, the software flag and foot windows pass through unscaled.
 */
package com.rentaro.render

import android.graphics.Canvas
import com.rentaro.render.gpu.Plane

/**
 * Draws another renderer's 2D output scaled by [scale], and scales its planes the same way.
 */
class ScaledRenderer(private val inner: FrameRenderer, private val scale: Float) : FrameRenderer {

    override fun frameKey(timeUs: Long): Long = inner.frameKey(timeUs)

    override fun draw(canvas: Canvas, timeUs: Long) {
        // Save and restore confine the scale to the inner draw.
        canvas.save()
        canvas.scale(scale, scale)
        inner.draw(canvas, timeUs)
        canvas.restore()
    }

    override fun planesAt(timeUs: Long): List<Plane>? {
        val planes = inner.planesAt(timeUs) ?: return null
        return planes.map { it.scaled(scale) }
    }

    override fun softOk(): Boolean = inner.softOk()

    override fun footWindowAt(timeUs: Long): FloatArray? = inner.footWindowAt(timeUs)
}
