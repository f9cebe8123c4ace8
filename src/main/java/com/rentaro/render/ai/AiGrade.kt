package com.rentaro.render.ai

import android.opengl.GLES20
import androidx.media3.common.util.GlProgram
import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.ColorStages
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * The AI stages [com.rentaro.render.edit.GradeProgram] runs on a clip's picture: the look's
 * automatic colour stages (correction table, white balance, saturation, colour match, auto
 * adjust), noise reduction, flicker removal and the chroma key. [frame] works out what a frame
 * needs from the look and the clip's AI data; [bindSamplers] and [bindUniforms] hand it to the
 * program compiled for those stage flags ([AiCompose] bits).
 */
class AiGrade {

    /** One frame's AI stages: [mask] holds the [AiCompose] stage bits. */
    class Frame(
        val mask: Int,
        /** The chroma key's parameters; null without a key. */
        val key: ClipFixes.KeyParams?,
        /** Noise reduction amount, 0..1. */
        val denoise: Float,
        internal val correct: ColorStages.CorrectMaps?,
        internal val auto: DoubleArray?,
        internal val match: Pair<DoubleArray, DoubleArray>?,
        internal val gain: Double?,
        internal val gains: DoubleArray?,
        internal val cols: Int,
        internal val rows: Int,
    )

    private var lutTex = -1
    private var lutTable: DoubleArray? = null
    private var lutAuto: DoubleArray? = null
    private var flickTex = -1
    private var flickKey: DoubleArray? = null

    /**
     * The stages for the look [look] and AI data [ai] at clip time [tMs] (source frame [srcFrame],
     * picture aspect [aspect]); null when none applies.
     */
    fun frame(
        look: LookSettings?, ai: ClipAi?, kf: Map<String, List<Keyframe>>?, tMs: Long,
        srcFrame: Double, aspect: Double,
    ): Frame? {
        var mask = 0
        val correct = ColorStages.correctionMaps(look?.correct)
        val auto = look?.auto?.let { ColorStages.autoTable(it, srcFrame) }
        val match = ColorStages.matchAt(look?.match)
        if (correct != null || auto != null || match != null) mask = mask or AiCompose.STAGES
        val dn = (Looks.adjustments(look)["denoise"] ?: 0f)
        val denoise = if (dn > 0.5f) (dn / 100f).coerceIn(0f, 1f) else 0f
        if (denoise > 0f) mask = mask or AiCompose.DENOISE
        val flicker = ai?.flicker
        val gain = ClipFixes.flickerGain(flicker, srcFrame)
        val gains = ClipFixes.flickerGains(flicker, srcFrame)
        if (gain != null || gains != null) mask = mask or AiCompose.FLICK
        val key = ClipFixes.keyParams(ClipFixes.chromaKeyAt(ai?.key, kf, tMs), aspect)
        if (key != null) mask = mask or AiCompose.KEY
        if (mask == 0) return null
        return Frame(mask, key, denoise, correct, auto, match, gain, gains, flicker?.cols ?: 0, flicker?.rows ?: 0)
    }

    /** Binds the stage textures of [f] (units 2 and 3) for the stages in [flags]. */
    fun bindSamplers(p: GlProgram, f: Frame?, flags: Int) {
        if (f == null) return
        if (flags and AiCompose.STAGES != 0) p.setSamplerTexIdUniform("uAiLut", lut(f), 2)
        if (flags and AiCompose.FLICK != 0) p.setSamplerTexIdUniform("uFlick", flick(f), 3)
    }

    /** Sets the stage uniforms of [f]; [box] is the picture's box in uv (left, top, right, bottom), [spread] the
     *  noise reduction's tap distance in input px. */
    fun bindUniforms(u: (String) -> Int, f: Frame?, flags: Int, box: FloatArray?, spread: Float) {
        if (f == null) return
        if (flags and AiCompose.STAGES != 0) {
            GLES20.glUniform4f(u("uAiFlags"), if (f.correct != null) 1f else 0f, if (f.auto != null) 1f else 0f, 0f, 0f)
            val wb = f.correct?.wb
            val sat = f.correct?.sat
            GLES20.glUniform4f(u("uAiMats"), if (wb != null) 1f else 0f, if (sat != null) 1f else 0f, if (f.match != null) 1f else 0f, 0f)
            GLES20.glUniformMatrix3fv(u("uAiWb"), 1, false, columns(wb ?: IDENTITY), 0)
            GLES20.glUniformMatrix3fv(u("uAiCSat"), 1, false, columns(saturation(sat ?: 1.0)), 0)
            GLES20.glUniformMatrix3fv(u("uAiMatch"), 1, false, columns(f.match?.first ?: IDENTITY), 0)
            val off = f.match?.second ?: doubleArrayOf(0.0, 0.0, 0.0)
            GLES20.glUniform3f(u("uAiMatchOff"), off[0].toFloat(), off[1].toFloat(), off[2].toFloat())
        }
        if (flags and AiCompose.DENOISE != 0) {
            // Full strength where the picture is flat; none once the detail outruns a tenth.
            GLES20.glUniform4f(u("uDenoise"), 1f, spread, (f.denoise * 1.5f).coerceAtMost(1f), 10f)
        }
        if (flags and AiCompose.FLICK != 0) {
            GLES20.glUniform2f(u("uAiFlick"), if (f.gains != null) 1f else 0f, if (f.gain != null) 1f else 0f)
            GLES20.glUniform1f(u("uFlickGain"), (f.gain ?: 1.0).toFloat())
        }
        if (flags and AiCompose.KEY != 0) {
            val k = f.key
            if (k != null) {
                GLES20.glUniform4f(u("uKey"), k.edge.toFloat(), k.shadowThr.toFloat(), if (k.shadow > 0.0) 1f else 0f, 0f)
                GLES20.glUniform3f(u("uKeyCo"), k.co[0].toFloat(), k.co[1].toFloat(), k.co[2].toFloat())
                GLES20.glUniform4f(u("uKeyFeather"), k.featherT.toFloat(), k.featherSlope.toFloat(), k.featherMix.toFloat(), 0f)
                GLES20.glUniformMatrix3fv(u("uKeySpill"), 1, false, columns(if (k.spill.size == 9) k.spill else IDENTITY), 0)
            }
        }
        if (flags and AiCompose.BOX != 0) {
            val b = box ?: floatArrayOf(0f, 0f, 1f, 1f)
            GLES20.glUniform4f(u("uBox"), b[0], b[1], b[2], b[3])
        }
    }

    fun release() {
        if (lutTex != -1) GLES20.glDeleteTextures(1, intArrayOf(lutTex), 0)
        if (flickTex != -1) GLES20.glDeleteTextures(1, intArrayOf(flickTex), 0)
        lutTex = -1; flickTex = -1; lutTable = null; lutAuto = null; flickKey = null
    }

    /** The 256 x 2 table texture: row 0 the correction table, row 1 the auto adjust curve. */
    private fun lut(f: Frame): Int {
        if (lutTex != -1 && lutTable === f.correct?.table && lutAuto.contentEquals(f.auto)) return lutTex
        val buf = ByteBuffer.allocateDirect(256 * 2 * 4)
        for (row in 0..1) {
            val t = if (row == 0) f.correct?.table else f.auto
            for (i in 0 until 256) {
                val v = (sample(t, i / 255.0) * 255.0).roundToInt().coerceIn(0, 255).toByte()
                buf.put(v); buf.put(v); buf.put(v); buf.put(255.toByte())
            }
        }
        buf.position(0)
        lutTex = upload(lutTex, 256, 2, GLES20.GL_RGBA, buf)
        lutTable = f.correct?.table; lutAuto = f.auto
        return lutTex
    }

    /** The flicker gains grid baked to an image: each texel is half the gain, read back times two. */
    private fun flick(f: Frame): Int {
        val g = f.gains
        if (g == null || f.cols <= 0 || f.rows <= 0) {
            if (flickTex == -1) flickTex = upload(-1, 1, 1, GLES20.GL_LUMINANCE, ByteBuffer.allocateDirect(1).put(0, 128.toByte()))
            return flickTex
        }
        if (flickTex != -1 && g.contentEquals(flickKey)) return flickTex
        val w = f.cols * 8; val h = f.rows * 8
        val img = ClipFixes.flickerImage(g, f.cols, f.rows, w, h)
        val buf = ByteBuffer.allocateDirect(w * h)
        for (v in img) buf.put((v / 2f * 255f).roundToInt().coerceIn(0, 255).toByte())
        buf.position(0)
        flickTex = upload(flickTex, w, h, GLES20.GL_LUMINANCE, buf)
        flickKey = g
        return flickTex
    }

    private fun upload(tex: Int, w: Int, h: Int, format: Int, buf: ByteBuffer): Int {
        var id = tex
        if (id == -1) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            id = ids[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, buf)
        return id
    }

    private companion object {
        val IDENTITY = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)

        /** A table of any length read at [x] in 0..1, linearly; none is the identity. */
        fun sample(t: DoubleArray?, x: Double): Double {
            if (t == null || t.isEmpty()) return x
            val p = x * (t.size - 1)
            val i = p.toInt().coerceIn(0, t.size - 1)
            val j = (i + 1).coerceAtMost(t.size - 1)
            return t[i] + (t[j] - t[i]) * (p - i)
        }

        /** Saturation [s] about Rec. 709 luma, row-major. */
        fun saturation(s: Double): DoubleArray {
            val l = doubleArrayOf(0.2126, 0.7152, 0.0722)
            return DoubleArray(9) { k -> val r = k / 3; val c = k % 3; (1 - s) * l[c] + if (r == c) s else 0.0 }
        }

        /** A row-major 3x3 as GL's column-major floats. */
        fun columns(m: DoubleArray) = FloatArray(9) { k -> m[(k % 3) * 3 + k / 3].toFloat() }
    }
}
