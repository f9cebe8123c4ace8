/*
 * Draws one layer straight into Media3's overlay canvas on every frame, clearing it first and
 * drawing only when the renderer's key is not -1, while counting frames, actual draws and the time
 * spent in each call.
 */
package com.rentaro.render

import android.graphics.Canvas
import android.graphics.PorterDuff
import androidx.media3.effect.CanvasOverlay
import com.rentaro.render.FrameRenderer

/** A layer drawn for every frame into Media3's overlay canvas of [width] x [height], counted as [OverlayStats]. */
class CanvasLayerOverlay(
    private val renderer: FrameRenderer,
    width: Int,
    height: Int,
) : CanvasOverlay(false), OverlayStats {
    init { setCanvasSize(width, height) }

    override var frames = 0
        private set
    override var redraws = 0
        private set
    override var drawNanos = 0L
        private set
    override var firstTimeUs = Long.MIN_VALUE
        private set

    override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
        val t0 = System.nanoTime()
        frames++
        if (firstTimeUs == Long.MIN_VALUE) firstTimeUs = presentationTimeUs
        // Cleared first, so a key of -1 gives a transparent frame; unlike the bitmap overlay,
        // equal keys still redraw here.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        if (renderer.frameKey(presentationTimeUs) != -1L) { renderer.draw(canvas, presentationTimeUs); redraws++ }
        drawNanos += System.nanoTime() - t0
    }
}
