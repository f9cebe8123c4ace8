package com.rentaro.render.edit

import android.content.Context
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import com.rentaro.core.model.AdjustmentLayer
import com.rentaro.core.model.LookSettings
import com.rentaro.render.PlayerTime

/**
 * Edit-wide adjustment: grades the whole incoming frame.
 *
 * Time-gated per frame: when inside an adjustment span (the last matching layer
 * wins) it grades with the keyframed look sampled at that span's local time;
 * outside any span it draws with the empty grade.
 */
class AdjustEffect(private val layers: List<AdjustmentLayer>) : GlEffect {

    /**
     * One shader is built from the union of the features of every layer, so it can grade whichever
     * layer is active on any frame.
     */
    private val features = layers.fold(GradeProgram.Features()) { acc, l ->
        acc + GradeProgram.Features.of(l.look, !l.kf.isNullOrEmpty())
    }

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        Program()

    private inner class Program : BaseGlShaderProgram(false, 1) {
        private val gl = GradeProgram(features)
        private val frame = ClipFrame()
        private val grades = HashMap<LookSettings, GradeParams>()
        private val none = GradeParams(null)
        private var w = 0; private var h = 0

        override fun configure(inputWidth: Int, inputHeight: Int): Size {
            // The output has the same size as the input.
            w = inputWidth; h = inputHeight; return Size(w, h)
        }

        override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
            // Converted to milliseconds to match startMs and durationMs.
            val t = PlayerTime.mediaTime(presentationTimeUs) / 1000.0
            // Spans run from start up to, but not including, start + duration. Layers without a
            // look are skipped, and the last match wins.
            val layer = layers.lastOrNull {
                t >= it.startMs && t < it.startMs + it.durationMs && it.look != null
            }
            val look = layer?.let {
                // Keyframes are sampled at the time elapsed since the span began.
                ClipEffect.lookAt(it.look!!, it.kf, (t - it.startMs).toLong())
            }
            // Frames outside every span use the empty grade.
            val grade = look?.let { grades.getOrPut(it) { grades.clear(); GradeParams(it) } } ?: none
            // Identity frame at source res; only the sampled look is passed in.
            ClipFrame.compute(frame, w, h, w, h, null, null, 0.0, 1.0, null, look, null)
            gl.draw(inputTexId, w, h, w, h, frame, grade, GradeProgram.Canvas(0), t, null, true)
        }

        override fun release() { super.release(); gl.release() }
    }
}
