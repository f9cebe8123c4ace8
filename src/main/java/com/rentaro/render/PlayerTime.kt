package com.rentaro.render

import android.graphics.Canvas
import com.rentaro.render.gpu.Plane

/**
 * Wraps a renderer so that times at or past [RENDERER_OFFSET_US] are shifted back by that
 * offset ([mediaTime]) before they reach the wrapped renderer.
 */
class PlayerTime(private val inner: FrameRenderer) : FrameRenderer {

    /**
     * Keys, drawing and planes all see the shifted time; softOk takes no time.
     */
    override fun frameKey(timeUs: Long): Long = inner.frameKey(mediaTime(timeUs))
    override fun draw(canvas: Canvas, timeUs: Long) = inner.draw(canvas, mediaTime(timeUs))
    override fun planesAt(timeUs: Long): List<Plane>? = inner.planesAt(mediaTime(timeUs))
    override fun softOk(): Boolean = inner.softOk()

    // Negative times are passed through unchanged.
    override fun footWindowAt(timeUs: Long): FloatArray? =
        inner.footWindowAt(if (timeUs >= 0L) mediaTime(timeUs) else timeUs)

    companion object {
        const val RENDERER_OFFSET_US = 1_000_000_000_000L

        // Only values at or past the offset shift: 1_000_000_500_000 becomes 500_000, while
        // 500_000 stays 500_000.
        fun mediaTime(timeUs: Long): Long =
            if (timeUs >= RENDERER_OFFSET_US) timeUs - RENDERER_OFFSET_US else timeUs
    }
}
