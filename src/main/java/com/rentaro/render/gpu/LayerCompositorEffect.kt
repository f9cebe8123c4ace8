package com.rentaro.render.gpu

import android.content.Context
import androidx.media3.common.util.Size
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import com.rentaro.render.FrameRenderer
import com.rentaro.render.OverlayStats
import com.rentaro.render.aiedits.VideoLayerProgram

/**
 * Composites the [FrameRenderer]'s layers over the camera frame on the GPU. The program chosen
 * depends on the renderer and the subject mask; the created program is exposed as [stats].
 */
class LayerCompositorEffect(
    private val renderer: FrameRenderer,
    private val subject: SubjectMask? = (renderer as? BehindSubject)?.subject, // explicit, or a BehindSubject tag → subject-aware GPU path
    private val ahead: Int = 1,
    private val soft: Boolean = false,
    private val footOut: Size? = null,
) : GlEffect {
    /** The program created by the latest [toGlShaderProgram] call (null before the first one). */
    @Volatile
    var stats: OverlayStats? = null
        private set

    /**
     * Each call builds a new program and replaces [stats]. Branch order matters: a PersonSplit
     * renderer wins even when a subject is set.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        when {
            renderer is PersonSplit -> PersonSplitProgram(renderer, ahead).also { stats = it }
            // No subject and a renderer whose key at time 0 is the Long.MIN_VALUE + 2 marker → video program.
            subject == null && renderer.frameKey(0L) == -9223372036854775806L ->
                VideoLayerProgram(renderer, footOut).also { stats = it }
            else -> LayerCompositorProgram(renderer, subject, ahead, soft).also { stats = it }
        }

    companion object {
        const val EXPORT_AHEAD = 2
    }
}
