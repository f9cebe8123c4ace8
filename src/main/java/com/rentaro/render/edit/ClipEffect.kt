package com.rentaro.render.edit

import android.content.Context
import android.opengl.GLES20
import android.util.Log
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import com.rentaro.core.model.CanvasSettings
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.LookSettings
import com.rentaro.render.PlayerTime
import com.rentaro.render.ai.AiCompose
import com.rentaro.render.ai.AiGrade
import com.rentaro.render.ai.AiPass
import com.rentaro.render.ai.AiSource
import com.rentaro.render.ai.GpuTimer
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * A [GlEffect] that draws each clip frame through [GradeProgram]: transform, grade and
 * canvas background, plus the optional AI pre-pass, inline PiP overlays and PiP blend keep.
 */
@OptIn(UnstableApi::class)
class ClipEffect(
    private val outW: Int,
    private val outH: Int,
    private val clip: ClipLook,
    private val canvas: CanvasSettings?,
    /**
     * Transparent output: no canvas background, the program's transparent feature is on,
     * and with [PipSpeed.boxOnly] drawing is scissored to the picture box.
     */
    private val transparent: Boolean = false,
    /**
     * Maps media time ([PlayerTime.mediaTime]) to output-timeline ms.
     */
    private val outMsOf: (Long) -> Double,
    /**
     * The look active at an output time. Null => [clip] for every frame.
     */
    private val clipAt: ((Double) -> ClipLook?)? = null,
    /**
     * Every look the shared program must support; their features are merged.
     */
    private val looks: List<ClipLook> = listOf(clip),
    /**
     * AI source; its `pickAt` selects the per-frame source effect run by [AiPass].
     * Null => no source effect.
     */
    private val fx: AiSource? = null,
    /**
     * PiP blend and the pip it keeps after each drawn frame. Null => untouched.
     */
    private val keep: Pair<PipBlends, PipBlends.Pip>? = null,
    /**
     * PiP overlays drawn over this clip's picture by [PipInline]. Empty => none.
     */
    private val pips: List<PipInline.Pip> = emptyList(),
    /**
     * Presentation time (µs) → foot mask, used only for unboxed, non-transparent clips.
     * Null => no foot mask.
     */
    private val footAt: ((Long) -> FloatArray?)? = null,
) : GlEffect {

    // One program serves every look: the union of their features.
    private val features: GradeProgram.Features = run {
        var f = GradeProgram.Features(
            canvasBlur = !transparent && canvas?.bg == "blur",
            alpha = transparent,
        )
        // Features are merged with + so one compiled program serves every look.
        for (lk in looks) f = f + lk.features()
        f
    }

    /**
     * Each call builds a fresh program with its own GL resources.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        Program()

    // Always draws.
    override fun isNoOp(inputWidth: Int, inputHeight: Int) = false

    /**
     * Low-precision colour and a single-texture output pool.
     */
    private inner class Program : BaseGlShaderProgram(false, 1) {
        private val gl = GradeProgram(features)
        private val frame = ClipFrame()
        private var inW = 0
        private var inH = 0
        private var inline: PipInline? = null
        // Grade params for the sampled look, rebuilt only when that look changes.
        private var grade = GradeParams(clip.look)
        private var gradeLook = clip.look
        private var logged = 0

        // Created on the first frame that needs an AI pass.
        private var pass: AiPass? = null

        // Fill-transform frame whose inverse feeds the blur canvas background.
        private val fillFrame = ClipFrame()
        private val timer = if (GpuTimer.wanted()) GpuTimer("clip pass") else null

        /**
         * Output is always outW x outH whatever the input size; the input size is kept for the
         * transform maths.
         */
        override fun configure(inputWidth: Int, inputHeight: Int): Size {
            inW = inputWidth
            inH = inputHeight
            return Size(outW, outH)
        }

        override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
            // The GPU timer, when wanted, wraps the whole frame, overlays included.
            val t = timer
            if (t == null) {
                drawTimed(inputTexId, presentationTimeUs)
            } else {
                t.frame { drawTimed(inputTexId, presentationTimeUs) }
            }
        }

        private fun drawTimed(inputTexId: Int, presentationTimeUs: Long) {
            drawPicture(inputTexId, presentationTimeUs)
            if (pips.isNotEmpty()) {
                val outMs = outMsOf(PlayerTime.mediaTime(presentationTimeUs))
                // Overlays are set up on the first frame that has any, at output size, and reused
                // until release.
                val il = inline ?: PipInline(pips, outW, outH).also { inline = it }
                val t = timer
                if (t == null) {
                    il.draw(outMs)
                } else {
                    t.section("pips") { il.draw(outMs) }
                }
            }
            // The pip is kept after the picture and any overlays are drawn for this frame.
            keep?.let { (b, p) -> b.keep(p, presentationTimeUs, outW, outH) }
        }

        private fun drawPicture(inputTexId: Int, presentationTimeUs: Long) {
            val outMs = outMsOf(PlayerTime.mediaTime(presentationTimeUs))
            val look = clipAt?.invoke(outMs) ?: clip
            // Clip-local time, clamped to the clip's length.
            val il = (outMs - look.clipOutA).coerceIn(0.0, look.lenMs)
            // At most the first two frames of each program are logged.
            if (logged < 2 && Log.isLoggable(TAG, Log.DEBUG)) {
                logged++
                Log.d(TAG, "clip frame ts=$presentationTimeUs out=$outMs local=$il")
            }
            // Sample the keyframed look once per frame; rebuild grade params only on a change.
            val curLook = lookAt(look.look, look.kf, il.toLong())
            if (curLook != gradeLook) {
                gradeLook = curLook
                grade = GradeParams(curLook)
            }
            // Without a source track, the source frame is 0.0.
            val srcFrame = look.srcAt?.invoke(outMs) ?: 0.0
            val mask = if (!transparent && look.box == null) footAt?.invoke(presentationTimeUs) else null
            ClipFrame.compute(
                frame, outW, outH, inW, inH, look.tx, look.kf, il, look.lenMs,
                look.anim, curLook, LookKeys.maskAt(look.mask, look.kf, il.toLong()), look.box,
                look.ai?.cam, srcFrame, mask,
            )
            frame.pip = look.pip?.keyed(look.kf, il.toLong())
            // The picture aspect is passed along with the sampled AI track.
            val aiFrame = gl.ai.frame(
                curLook, look.ai, look.kf, il.toLong(), srcFrame,
                frame.picW / frame.picH.coerceAtLeast(1.0),
            )
            val pre = aiPre(inputTexId, outMs, aiFrame)

            val canvas = if (transparent) {
                // Mode -1 is the transparent canvas with no background.
                GradeProgram.Canvas(-1)
            } else when {
                // A camera lock with blur always uses the blur canvas.
                look.ai?.cam?.lock?.blur == true ->
                    GradeProgram.Canvas(1, blur = canvas?.blur ?: 40f)

                // The colour is read as packed 0xRRGGBB; bits above the low 24 are ignored, e.g.
                // 0xFF8000 gives (1.0, ~0.5, 0.0).
                canvas?.bg == "color" -> GradeProgram.Canvas(
                    0, ((canvas.color shr 16) and 0xFF) / 255f,
                    ((canvas.color shr 8) and 0xFF) / 255f,
                    (canvas.color and 0xFF) / 255f)

                canvas?.bg == "blur" -> GradeProgram.Canvas(1, blur = canvas.blur)
                else -> GradeProgram.Canvas(0)
            }
            // The blur canvas samples through the inverse of a fill transform.
            val blur2Inv = if (canvas.mode == 1) {
                ClipFrame.compute(
                    fillFrame, outW, outH, inW, inH,
                    ClipTransform(fill = true), null, 0.0, 1.0, null, null, null,
                )
                fillFrame.inv
            } else null

            // Transparent output with PipSpeed.boxOnly is scissored to the picture box.
            val box = if (transparent && PipSpeed.boxOnly) boxRect(frame, look.pip != null, outW, outH) else null
            if (box != null) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                GLES20.glScissor(box[0], box[1], box[2], box[3])
            }
            try {
                val t = timer
                if (t == null) {
                    gl.draw(inputTexId, outW, outH, inW, inH, frame, grade, canvas, il, blur2Inv, aiFrame = aiFrame, fx = pre)
                } else {
                    t.section("draw") {
                        gl.draw(inputTexId, outW, outH, inW, inH, frame, grade, canvas, il, blur2Inv, aiFrame = aiFrame, fx = pre)
                    }
                }
            } finally {
                // Scissoring is switched off even when the draw throws, so it never leaks into
                // later GL work.
                if (box != null) GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            }
        }

        /**
         * Runs the AI pre-pass on the input texture when a source effect is picked or the key
         * has an edge. Returns null when nothing runs.
         */
        private fun aiPre(inputTexId: Int, outMs: Double, aiFrame: AiGrade.Frame?): AiCompose? {
            val kf = fx
            val tf = kf?.pickAt?.invoke(outMs)
            val kp = aiFrame?.key
            // An edge at or below 1e-3 counts as no edge, so with no picked source the whole
            // pre-pass, including the framebuffer query, is skipped.
            if (tf == null && (kp == null || kp.edge <= 1e-3)) return null
            // The bound framebuffer is read before the passes run so the finally block can rebind
            // it and the main draw lands in this effect's output.
            val prevFbo = IntArray(1).also { GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, it, 0) }[0]
            return try {
                // The AI pass is built once and reused for later frames; release frees it.
                val p = pass ?: AiPass(fx).also { pass = it }
                // The visible fraction of the source after cropping.
                p.prepare(
                    inputTexId, inW, inH, tf, kp,
                    floatArrayOf(1f - frame.crop[0] - frame.crop[2], 1f - frame.crop[1] - frame.crop[3]),
                    timer,
                )
            } finally {
                // Restore the GL state the passes may have changed.
                GLES20.glDisable(GLES20.GL_BLEND)
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
                GLES20.glColorMask(true, true, true, true)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFbo)
                // The viewport and texture unit are reset to what the main draw expects, since the
                // passes may have changed them.
                GLES20.glViewport(0, 0, outW, outH)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            }
        }

        override fun release() {
            super.release()
            gl.release()
            inline?.release(); inline = null
            pass?.release()
            timer?.release("${outW}x${outH}")
        }
    }

    companion object {
        const val TAG = "RentaroClip"

        /**
         * The picture box's device rect `[x,y,w,h]` in glScissor's bottom-left origin: the
         * projected unit square's bounds plus a margin, clamped to the output. Returns null
         * when a corner projects at or behind the camera plane.
         */
        fun boxRect(f: ClipFrame, framed: Boolean, outW: Int, outH: Int): IntArray? {
            var flop = Double.MAX_VALUE; var flx = -Double.MAX_VALUE
            var fty = Double.MAX_VALUE; var fby = -Double.MAX_VALUE
            for ((lx, ly) in listOf(0.0 to 0.0, 1.0 to 0.0, 1.0 to 1.0, 0.0 to 1.0)) {
                // A corner with w at or below 1e-6 sits on or behind the camera plane, where
                // projecting would divide by near-zero or flip the sign, so no box is returned and
                // drawing is left unscissored.
                if (f.fwd[6] * lx + f.fwd[7] * ly + f.fwd[8] <= 1e-6) return null
                val (sx, sy) = ClipFrame.project(f.fwd, lx, ly)
                flop = min(flop, sx); flx = max(flx, sx)
                fty = min(fty, sy); fby = max(fby, sy)
            }
            // Framed clips get 12% of the box span as extra margin.
            val pad = if (framed) max(flx - flop, fby - fty) * 0.12 else 0.0
            // For a framed 500px-wide box, pad is 60, so m is 62px on each side.
            val m = pad + 2 // plus a 2px margin
            val l = floor(flop - m).toInt().coerceIn(0, outW)
            val r = ceil(flx + m).toInt().coerceIn(0, outW)
            val t = floor(fty - m).toInt().coerceIn(0, outH)
            val b = ceil(fby + m).toInt().coerceIn(0, outH)
            // Rows are flipped from a top-left to glScissor's bottom-left origin, e.g. outH 1080,
            // t 100, b 300 gives y 780, h 200; width and height never go negative.
            return intArrayOf(l, outH - b, max(0, r - l), max(0, b - t))
        }

        /**
         * Samples [look] with its keyframes [kf] at [t].
         */
        fun lookAt(look: LookSettings?, kf: Map<String, List<Keyframe>>?, t: Long): LookSettings? =
            LookKeys.lookAt(look, kf, t)
    }
}
