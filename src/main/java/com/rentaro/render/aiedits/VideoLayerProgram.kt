package com.rentaro.render.aiedits

import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import com.rentaro.render.FrameRenderer
import com.rentaro.render.OverlayStats
import com.rentaro.render.gpu.LayerCompositorProgram

/**
 * The program for a layer that paints the footage itself (its key at time 0 is the video
 * marker): the layer is composited over the input at the output size, [footOut] when the
 * framing fixes one, else the input's size.
 */
class VideoLayerProgram(
    renderer: FrameRenderer,
    private val footOut: Size?,
) : BaseGlShaderProgram(false, 1), OverlayStats {
    private val layer = LayerCompositorProgram(renderer, null)

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        val out = footOut ?: Size(inputWidth, inputHeight)
        layer.configure(out.width, out.height)
        return out
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) = layer.drawFrame(inputTexId, presentationTimeUs)

    override fun flush() {
        super.flush()
        layer.flush()
    }

    override fun release() {
        super.release()
        layer.release()
    }

    override val frames: Int get() = layer.frames
    override val redraws: Int get() = layer.redraws
    override val drawNanos: Long get() = layer.drawNanos
    override val firstTimeUs: Long get() = layer.firstTimeUs
    override val uploadNanos: Long get() = layer.uploadNanos
    override val waitNanos: Long get() = layer.waitNanos
    override val passDetail: String get() = "video " + layer.passDetail
}
