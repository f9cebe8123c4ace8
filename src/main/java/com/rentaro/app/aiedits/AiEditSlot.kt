package com.rentaro.app.aiedits

import android.graphics.Canvas
import com.rentaro.render.FrameRenderer

/**
 * Proxy [FrameRenderer] for the AI Edits overlay: drawing, frame keys and foot windows
 * are forwarded to [inner]; planes and soft rendering keep the interface defaults.
 * [inner] null = off.
 */
class AiEditSlot : FrameRenderer {
    /**
     * Volatile so a swap is seen by whichever thread draws next.
     */
    @Volatile var inner: FrameRenderer? = null
    val active: Boolean get() = inner != null
    /**
     * Each call reads inner afresh, so it may switch between draw and frameKey.
     */
    override fun draw(canvas: Canvas, timeUs: Long) { inner?.draw(canvas, timeUs) }
    override fun frameKey(timeUs: Long) = inner?.frameKey(timeUs) ?: -1L
    override fun footWindowAt(timeUs: Long) = inner?.footWindowAt(timeUs)
}
