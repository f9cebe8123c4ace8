package com.rentaro.render

import android.graphics.Canvas
import android.graphics.PorterDuff
import androidx.media3.effect.CanvasOverlay
import com.rentaro.render.FrameRenderer

/** A layer drawn for every frame into Media3's overlay canvas of [width] x [height]. */
class CanvasLayerOverlay(
    private val renderer: FrameRenderer,
    width: Int,
    height: Int,
) : CanvasOverlay(false) {
    init { setCanvasSize(width, height) }

    override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        if (renderer.frameKey(presentationTimeUs) != -1L) renderer.draw(canvas, presentationTimeUs)
    }
}
