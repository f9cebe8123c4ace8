package com.rentaro.render.edit

import android.graphics.Color
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.HandlerThread
import android.util.Log
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.LookSettings
import com.rentaro.render.aiedits.ClipVideo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.withSign

/**
 * Picture-in-picture layer. Each pip has its own [ClipVideo] decoding its own file; the frame is
 * copied upright into a 2D texture and graded with [GradeProgram] over whatever the bound
 * framebuffer already holds. The texture matrix is applied when reading the OES texture.
 */
class PipInline(
    private val pips: List<Pip>,
    private val outW: Int,
    private val outH: Int,
) {
    /** A clip shown from [startMs] to [endMs] on the timeline, read from [inMs] at [speed]. */
    class Pip(
        val id: String,
        val path: String,
        val look: ClipLook,
        val startMs: Long,
        val endMs: Long,
        val inMs: Long,
        val speed: Float,
        val srcEndMs: Long,
    )

    private val videos = HashMap<String, ClipVideo?>()
    private val thread = HandlerThread("rentaro-pip").apply { start() }

    // One 2D texture + FBO per pip, the target the upright frame is copied into before grading.
    private class Copy(val tex: Int, val fbo: Int, val w: Int, val h: Int)
    private val copies = HashMap<String, Copy>()

    // One grade program per pip, and the copy pass's program, built on first use.
    private val glPrograms = HashMap<String, GradeProgram>()
    private var copyProg = -1

    /** The pip's decoder, opened on first use; null when it cannot be opened. */
    private fun video(p: Pip): ClipVideo? = videos.getOrPut(p.id) {
        // Kotlin's getOrPut treats a stored null as absent, so a file that fails to open is tried
        // again on every call.
        runCatching { ClipVideo(p.path, thread, ahead = PipSpeed.ahead) }
            .onFailure { Log.w(TAG, "picture in picture: ${it.message}") }.getOrNull()
    }

    /** The source time for a timeline time, kept half a frame inside the clip's source range. */
    private fun srcUs(p: Pip, v: ClipVideo, timeMs: Double) = ((p.inMs + (timeMs - p.startMs) * p.speed) * 1000)
        .roundToLong()
        .coerceAtMost(p.srcEndMs * 1000 - v.halfFrameUs - 1)
        .coerceAtLeast(p.inMs * 1000 + v.halfFrameUs)

    /** Draw every pip live at [outMs] into the bound framebuffer, which is bound again afterwards. */
    fun draw(outMs: Double) {
        // Play speed, measured — the spacing of calls is taken as the frame interval when plausible.
        if (!lastT.isNaN()) {
            val dt = outMs - lastT
            // Gaps outside 1–100 ms, such as seeks, pauses or repeated times, keep the previous
            // interval.
            if (dt > 1.0 && dt < 100.0) frameMs = dt
        }
        lastT = outMs

        // Pre-roll each pip shortly before its slot so its first frame is ready the instant it appears.
        if (PipSpeed.ahead) for (p in pips) if (outMs < p.startMs && outMs >= p.startMs - PREROLL_MS) {
            video(p)?.let { it.preroll(srcUs(p, it, p.startMs.toDouble())) }
        }
        // A pip is live on the half-open range [startMs, endMs).
        val live = pips.filter { outMs >= it.startMs && outMs < it.endMs }
        if (live.isEmpty()) return
        val fbo = intArrayOf(0)
        // copy() binds its own framebuffer, so the one bound on entry is read here and restored
        // for each pip and again at the end.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0)
        for (p in live) {
            val v = video(p) ?: continue
            if (!v.frameAt(srcUs(p, v, outMs))) continue
            // The frame's size once turned upright.
            val r = ((v.rotation % 360) + 360) % 360
            val ow: Int
            val oh: Int
            if (r == 90 || r == 270) {
                ow = v.height
                oh = v.width
            } else {
                ow = v.width
                oh = v.height
            }
            // A frame with no size yet is skipped rather than allocating an empty texture.
            if (ow <= 0 || oh <= 0) continue
            // Copy the upright OES frame into a 2D texture, then grade it.
            val bg = copy(p.id, v, ow, oh)
            // Back to the framebuffer that was bound on entry.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
            GLES20.glViewport(0, 0, outW, outH)

            // The look and the frame layout at the clip's local time.
            val lk = p.look
            // Clip time is held to [0, lenMs]. coerceIn throws if lenMs is negative.
            val clipT = (outMs - lk.clipOutA).coerceIn(0.0, lk.lenMs)
            val lookT = clipT.toLong()
            val s = ClipEffect.lookAt(lk.look, lk.kf, lookT)
            val cell = gradeCache[p.id]
            // GradeParams is rebuilt only when the keyed settings differ from the ones cached for
            // this pip.
            val gp = if (cell != null && cell.first == s) cell.second else GradeParams(s).also {
                gradeCache[p.id] = s to it
            }
            ClipFrame.compute(
                frame, outW, outH, ow, oh, lk.tx, lk.kf, clipT, lk.lenMs, lk.anim, s,
                LookKeys.maskAt(lk.mask, lk.kf, lookT), lk.box,
            )
            // Picture in picture — the inset card.
            frame.pip = lk.pip?.keyed(lk.kf, lookT)
            // Built once per pip id. The features are those of the look at first draw.
            val prog = glPrograms.getOrPut(p.id) {
                GradeProgram(GradeProgram.Features(alpha = true, frame = true).plus(lk.features()))
            }

            // Aspect is picW / picH, with the height floored at 1 to avoid dividing by zero.
            val aiF = prog.ai.frame(s, null, lk.kf, lookT, 0.0, frame.picW / frame.picH.coerceAtLeast(1.0))
            val clipScissor = if (PipSpeed.boxOnly) ClipEffect.boxRect(frame, lk.pip != null, outW, outH) else null
            // Porter-Duff OVER the frame beneath. BLEND is GL state, not a uniform, so it is set
            // here around the grade.
            GLES20.glEnable(GLES20.GL_BLEND)
            // Colour blends as source over destination. Alpha combines as srcA + dstA·(1−srcA), so
            // the target's alpha stays the combined coverage.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            if (clipScissor != null) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                GLES20.glScissor(clipScissor[0], clipScissor[1], clipScissor[2], clipScissor[3])
            }
            // The finally block clears blend and scissor even if the draw throws, so later passes
            // never inherit them.
            try {
                prog.draw(bg.tex, outW, outH, ow, oh, frame, gp, GradeProgram.Canvas(Color.WHITE), clipT, null, aiFrame = aiF)
            } finally {
                GLES20.glDisable(GLES20.GL_BLEND)
                if (clipScissor != null) GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            }
            // Cue the decoder one frame ahead so the next frame is ready.
            if (PipSpeed.ahead && outMs + frameMs < p.endMs) v.prefetch(srcUs(p, v, outMs + frameMs))
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glViewport(0, 0, outW, outH)
    }

    /**
     * One ClipFrame is shared by all pips and fully recomputed for each, including its pip field.
     */
    private val frame = ClipFrame()
    private val gradeCache = HashMap<String, Pair<LookSettings?, GradeParams>>()

    /** Lazily allocate (or resize) the 2D texture + FBO a pip's clip is copied into, then copy the
     *  upright OES frame across. */
    private fun copy(id: String, v: ClipVideo, w: Int, h: Int): Copy {
        var c = copies[id]
        // A size change, such as a new rotation, frees the old texture and framebuffer before new
        // ones are made.
        if (c == null || c.w != w || c.h != h) {
            c?.let {
                GLES20.glDeleteFramebuffers(1, intArrayOf(it.fbo), 0)
                GLES20.glDeleteTextures(1, intArrayOf(it.tex), 0)
            }
            val tex = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            for ((pn, pv) in listOf(
                GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR,
                GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR,
                GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
                GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE,
            )) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, pn, pv)
            val fbo = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0)
            c = Copy(tex, fbo, w, h)
            copies[id] = c
        }
        // The copy program is built once with the media3Copy setting of that moment.
        if (copyProg == -1) copyProg = program(PipSpeed.media3Copy)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, c.fbo)
        GLES20.glViewport(0, 0, w, h)
        GLES20.glUseProgram(copyProg)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, v.tex)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(copyProg, "uTexSampler"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(copyProg, "uTexTransformationMatrix"), 1, false, matrix(v), 0)
        GLES20.glEnableVertexAttribArray(0)
        // With no buffer bound, QUAD is read as a client-side array.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(0)
        return c
    }

    /** The copy pass's texture matrix: the clip's own texture transform after turning it upright. */
    private fun matrix(v: ClipVideo): FloatArray {
        // The rotation is baked explicitly.
        // Transforms lowest-right first: 90 = maps aPos.x=-1 to the top edge and y=-1 to the right.
        val bake = FloatArray(16)
        when (((v.rotation % 360) + 360) % 360) {
            90 -> floatArrayOf(0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f).copyInto(bake)
            180 -> floatArrayOf(-1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f).copyInto(bake)
            270 -> floatArrayOf(0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f, 0f, 1f).copyInto(bake)
            else -> Matrix.setIdentityM(bake, 0)
        }
        // Copied so removeTrim never alters the decoder's own matrix.
        val tex = v.texMatrix.copyOf()
        // On the media3 copy path, undo the edge trim the texture matrix applies (see removeTrim).
        if (PipSpeed.media3Copy) removeTrim(tex, v.width, v.height)
        val m = FloatArray(16)
        // m = tex × bake, so the upright rotation is applied to the coordinate first, then the
        // decoder's texture transform.
        Matrix.multiplyMM(m, 0, tex, 0, bake, 0)
        return m
    }

    fun release() {
        // Each release is guarded so one failure does not stop the rest. quitSafely lets queued
        // decoder work finish before the thread ends.
        videos.values.forEach { runCatching { it?.release() } }
        videos.clear()
        copies.values.forEach {
            GLES20.glDeleteFramebuffers(1, intArrayOf(it.fbo), 0)
            GLES20.glDeleteTextures(1, intArrayOf(it.tex), 0)
        }
        copies.clear()
        if (copyProg != -1) GLES20.glDeleteProgram(copyProg)
        copyProg = -1
        glPrograms.values.forEach { runCatching { it.release() } }
        glPrograms.clear()
        thread.quitSafely()
    }

    /** The last draw time and the measured frame interval. */
    private var lastT = Double.NaN
    /**
     * 1000 / 30, a 30 fps interval until a plausible one is measured.
     */
    private var frameMs = 33.333333333333336

    companion object {
        const val TAG = "RentaroPip"

        /** How long before its start a pip begins prerolling. */
        const val PREROLL_MS = 1500L

        const val VS =
            "attribute vec2 aPos;\n" +
                "uniform mat4 uTexTransformationMatrix;\n" +
                "varying vec2 vTexSamplingCoord;\n" +
                "void main() {\n" +
                "  gl_Position = vec4(aPos, 0.0, 1.0);\n" +
                "  vec4 texturePosition = vec4(aPos.x * 0.5 + 0.5, aPos.y * 0.5 + 0.5, 0.0, 1.0);\n" +
                "  vTexSamplingCoord = (uTexTransformationMatrix * texturePosition).xy;\n" +
                "}\n"

        const val VS6 =
            "attribute vec2 aPos; varying highp vec2 vUv; void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }"

        const val FS =
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES uTexSampler;\n" +
                "varying vec2 vTexSamplingCoord;\n" +
                "void main() {\n" +
                "  vec4 inputColor = texture2D(uTexSampler, vTexSamplingCoord);\n" +
                "  gl_FragColor = vec4(inputColor.rgb, inputColor.a);\n" +
                "}\n"

        const val FS6 =
            "#extension GL_OES_EGL_image_external : require\n" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "precision highp float;\n" +
                "#else\n" +
                "precision mediump float;\n" +
                "#endif\n" +
                "uniform samplerExternalOES uTexSampler; uniform mat4 uTexTransformationMatrix; varying vec2 vUv;\n" +
                "void main() { gl_FragColor = vec4(texture2D(uTexSampler, (uTexTransformationMatrix * vec4(vUv, 0.0, 1.0)).xy).rgb, 1.0); }"

        /**
         * 8 floats × 4 bytes = 32. GL reads client arrays only from direct, native-order buffers.
         */
        val QUAD: FloatBuffer = ByteBuffer.allocateDirect(32)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                // Strip order bottom-left, bottom-right, top-left, top-right covers the whole
                // viewport with two triangles.
                put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
                position(0)
            }

        /**
         * Undo the few-pixel edge trim a texture matrix applies to a padded decoder buffer. When
         * the x or y scale equals (visible - 0..2) / buffer for a plausible buffer size, it becomes
         * visible / buffer and the translation moves to keep the centre. A matrix that is more than
         * a scale and translation (with x and y optionally swapped) is left untouched.
         */
        fun removeTrim(m: FloatArray, visibleWidth: Int, visibleHeight: Int) {
            // Column-major: these entries must be zero for a pure scale and translation. m[12] and
            // m[13] hold the translations.
            val offDiag = intArrayOf(2, 3, 6, 7, 8, 9, 11, 14)
            var bad = m.size != 16
            for (i in offDiag) if (abs(m[i]) > 1e-9f) bad = true
            bad = bad or (abs(m[10] - 1f) > 1e-9f) or (abs(m[15] - 1f) > 1e-9f)
            // Index order is the scale for visible width, the scale for visible height, then the
            // translation in each scale's row. In the swapped case the x input feeds the y output,
            // so its translation is m[13].
            val (sx, si, sv, tx) = when {
                abs(m[0]) > 1e-9f && abs(m[5]) > 1e-9f -> {
                    bad = bad or (abs(m[1]) > 1e-9f) or (abs(m[4]) > 1e-9f)
                    intArrayOf(0, 5, 12, 13)
                }
                abs(m[1]) > 1e-9f && abs(m[4]) > 1e-9f -> {
                    bad = bad or (abs(m[0]) > 1e-9f) or (abs(m[5]) > 1e-9f)
                    intArrayOf(1, 4, 13, 12)
                }
                else -> {
                    bad = true
                    intArrayOf(-1, -1, -1, -1)
                }
            }
            if (!bad) {
                // Only a scale below 1 is treated as trimmed. A full or enlarged scale is left as
                // is.
                if (abs(m[sx]) + 1e-9f < 1f) {
                    val s = guessScale(abs(m[sx]), visibleWidth).withSign(m[sx])
                    // Shifting the translation by half the scale change keeps the sampled centre
                    // fixed. Example: visible 1080 in a 1088 buffer trimmed by 1 pixel gives
                    // 1079/1088 ≈ 0.99173; the new scale is 1080/1088 ≈ 0.99265 and the
                    // translation moves by about -0.00046.
                    m[sv] = m[sv] + 0.5f * (m[sx] - s)
                    m[sx] = s
                }
                if (abs(m[si]) + 1e-9f < 1f) {
                    val s = guessScale(abs(m[si]), visibleHeight).withSign(m[si])
                    m[tx] = m[tx] + 0.5f * (m[si] - s)
                    m[si] = s
                }
            }
        }

        /** Padded buffer sizes tried besides the aligned ones. */
        private val BUFFER_GUESSES = intArrayOf(1920, 1088)

        /** The untrimmed scale for the buffer size that best explains [scale], or [scale] itself
         *  when no candidate explains it exactly. */
        private fun guessScale(scale: Float, vis: Int): Float {
            // Starting at the visible size covers an unpadded buffer that was still trimmed.
            var guess = vis
            // The visible size aligned up to every power of two from 2 to 256.
            var align = 2
            while (align <= 256) {
                // Rounds up to a multiple of align. Example: 1080 with align 16 becomes 1088, and
                // with 256 becomes 1280.
                val cand = (vis + align - 1) / align * align
                if (score(cand, scale, vis) < score(guess, scale, vis)) guess = cand
                align = align shl 1
            }
            for (cand in BUFFER_GUESSES) {
                if (cand >= vis && score(cand, scale, vis) < score(guess, scale, vis)) guess = cand
            }
            // No buffer explains the matrix: leave it alone rather than invent coordinates.
            if (score(guess, scale, vis) > 1e-9f) return scale
            return vis.toFloat() / guess
        }

        private fun score(cand: Int, scale: Float, vis: Int): Float {
            // Closest fit with the visible size trimmed by 0, 1 or 2 pixels.
            var s = 1f
            for (tx in 0 until 3) {
                // The error for a visible size trimmed by tx pixels. It starts from 1, so any
                // realistic scale beats it.
                val d = abs((vis.toFloat() - tx) / cand - scale)
                if (d < s) s = d
            }
            return s
        }

        private fun compileShader(type: Int, src: String): Int = GLES20.glCreateShader(type).also { sh ->
            GLES20.glShaderSource(sh, src)
            GLES20.glCompileShader(sh)
        }

        fun program(media3: Boolean): Int = GLES20.glCreateProgram().apply {
            GLES20.glAttachShader(this, compileShader(GLES20.GL_VERTEX_SHADER, if (media3) VS else VS6))
            GLES20.glAttachShader(this, compileShader(GLES20.GL_FRAGMENT_SHADER, if (media3) FS else FS6))
            // Bind aPos to slot 0 before linking; the copy pass feeds the quad there.
            GLES20.glBindAttribLocation(this, 0, "aPos")
            GLES20.glLinkProgram(this)
        }
    }
}
