package com.rentaro.render.gpu

import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import com.rentaro.render.OverlayStats

/**
 * The person split as one Media3 effect: the graphics under the person, then the graphics in front
 * of it. Each tier is composited by its own [LayerCompositorProgram]. When the under tier draws
 * something, its result goes into a private texture + FBO which the front tier then composites
 * over; when both tiers are plain and [fusedOn] is set, [drawFused] does the whole frame in one
 * shader instead. The private frame is re-created only when the size changes.
 */
class PersonSplitProgram(
    split: PersonSplit,
    ahead: Int,
) : BaseGlShaderProgram(false, 1), OverlayStats {

    /**
     * Only the under tier gets the subject mask, so the person is cut out of the under graphics
     * but never out of the front graphics.
     */
    private val back = LayerCompositorProgram(split.under, split.subject, ahead)
    private val top = LayerCompositorProgram(split.front, null, ahead)

    /**
     * Zero until the first configure; the private frame is sized from these.
     */
    private var width = 0
    private var height = 0

    // The private frame the under tier renders into — allocated lazily and kept while the size
    // stays the same.
    private var tex = -1
    /**
     * -1 means not allocated; texture and FBO are always created and freed together.
     */
    private var fbo = -1
    /**
     * Reused every frame to hold the caller's framebuffer binding without allocating.
     */
    private val bound = IntArray(1)

    // Whether plain frames may take the one-shader path ([drawFused]).
    private val fusedOn = PersonSplit.fused

    // Built on first use by [drawFused]; deleted and nulled by [release].
    private var fusedProgram: GlProgram? = null
    /**
     * Counted only for passDetail; underFrames includes the frames that also count in fusedFrames.
     */
    private var underFrames = 0
    private var fusedFrames = 0

    /**
     * Both tiers are reconfigured on every call, but the private frame is freed only on a size
     * change and re-created on the next frame that needs it.
     */
    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        back.configure(inputWidth, inputHeight)
        top.configure(inputWidth, inputHeight)
        if (inputWidth != width || inputHeight != height) {
            freeFrame()
            width = inputWidth
            height = inputHeight
        }
        return Size(inputWidth, inputHeight)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        // Counts every frame, whichever of the three paths it takes.
        frames++
        if (firstTimeUs == Long.MIN_VALUE) firstTimeUs = presentationTimeUs
        // The fused check sits inside this branch, so a frame with nothing under the person never
        // takes the fused path.
        if (!back.drawsNothingAt(presentationTimeUs)) {
            underFrames++
            // Both tiers plain: under, person and front in one shader.
            if (fusedOn && back.plainAt(presentationTimeUs) && top.plainAt(presentationTimeUs)) {
                drawFused(inputTexId, presentationTimeUs)
                return
            }
            try {
                // Saved before binding the private FBO so the front tier can draw into the output
                // framebuffer it was handed.
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0)
                // Allocated lazily, so a clip that never draws under the person never creates the
                // private frame.
                if (tex == -1) {
                    tex = GlUtil.createTexture(width, height, /* useHighPrecisionColorComponents= */ false)
                    fbo = GlUtil.createFboForTexture(tex)
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
                GLES20.glViewport(0, 0, width, height)
                back.drawFrame(inputTexId, presentationTimeUs)
                // Hand the previously bound framebuffer back before the front tier draws to it.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0])
                // The front tier then covers the full output size.
                GLES20.glViewport(0, 0, width, height)
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e, presentationTimeUs)
            }
            // The front tier composites over the private frame, not over the original input.
            top.drawFrame(tex, presentationTimeUs)
            return
        }
        // Nothing under the person at this moment: the front tier composites the input directly.
        back.passOver(presentationTimeUs)
        // Front tier reads the input texture here, so no private frame is touched or allocated.
        top.drawFrame(inputTexId, presentationTimeUs)
    }

    /**
     * Under tier (with the subject mask) and front tier in one fragment shader, drawn straight to
     * the bound framebuffer without the private frame.
     */
    private fun drawFused(inputTexId: Int, presentationTimeUs: Long) {
        // Counted before drawing, so a frame that throws is still included.
        fusedFrames++
        val un = back.ready(presentationTimeUs)
        val tp = top.ready(presentationTimeUs)
        try {
            var p = fusedProgram
            // Built once and reused; if building throws, the field stays null and the next fused
            // frame tries again.
            if (p == null) {
                p = GlProgram(VERTEX_SHADER, FUSED_FRAGMENT_SHADER)
                p.setBufferAttribute(
                    "aFramePosition",
                    GlUtil.getNormalizedCoordinateBounds(),
                    GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
                )
                fusedProgram = p
            }
            p.use()
            // Texture units: 0 input, 1 under, 2 front, 3 mask; they must stay distinct.
            p.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            p.setSamplerTexIdUniform("uUnder", un.tex, 1)
            p.setFloatsUniform("uUnderMatrix", un.matrix)
            // Flags go in as floats because the shader tests them with > 0.5.
            p.setFloatUniform("uUnderOn", if (un.on) 1f else 0f)
            p.setSamplerTexIdUniform("uFront", tp.tex, 2)
            p.setFloatsUniform("uFrontMatrix", tp.matrix)
            p.setFloatUniform("uFrontOn", if (tp.on) 1f else 0f)
            back.bindMask(p, un.maskOn, inputTexId, 3)
            p.bindAttributesAndUniforms()
            // Four vertices as a strip cover the whole frame from the normalized bounds.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
        // Reached only when drawing succeeded; a thrown exception skips both after calls.
        back.after(presentationTimeUs)
        top.after(presentationTimeUs)
    }

    override fun flush() {
        super.flush()
        back.flush()
        top.flush()
    }

    override fun release() {
        super.release()
        back.release()
        top.release()
        freeFrame()
        // Delete errors are swallowed so the field is still nulled and release finishes.
        try {
            fusedProgram?.delete()
        } catch (e: GlUtil.GlException) {
            // best-effort cleanup
        }
        fusedProgram = null
    }

    private fun freeFrame() {
        // The FBO is deleted before the texture attached to it; each call gets its own one-element
        // array.
        if (fbo != -1) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        if (tex != -1) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
        fbo = -1
        tex = -1
    }

    override var frames: Int = 0
        private set
    override var firstTimeUs: Long = Long.MIN_VALUE
        private set

    // Totals over both tiers.
    override val redraws: Int get() = back.redraws + top.redraws
    override val drawNanos: Long get() = back.drawNanos + top.drawNanos
    override val uploadNanos: Long get() = back.uploadNanos + top.uploadNanos
    override val waitNanos: Long get() = back.waitNanos + top.waitNanos

    /**
     * Times are whole milliseconds by integer division, e.g. 2_500_000 ns shows as 2.
     */
    override val passDetail: String
        get() = "one pass $frames (under the person on $underFrames" +
            (if (fusedOn) ", in one shader on $fusedFrames" else "") + "): " +
            "under ${back.redraws} drawn draw=${back.drawNanos / 1_000_000} " +
            "latch=${back.uploadNanos / 1_000_000} wait=${back.waitNanos / 1_000_000}, " +
            "front ${top.redraws} drawn draw=${top.drawNanos / 1_000_000} " +
            "latch=${top.uploadNanos / 1_000_000} wait=${top.waitNanos / 1_000_000}"

    private companion object {
        /**
         * vTexCoord maps clip space -1..1 to 0..1, e.g. x = -1 gives 0. Wherever a tier is on, the
         * fused output alpha is 1.
         */
        private const val VERTEX_SHADER = """
attribute vec4 aFramePosition;
uniform mat4 uUnderMatrix;
uniform mat4 uFrontMatrix;
varying highp vec2 vTexCoord;
varying highp vec2 vUnderCoord;
varying highp vec2 vFrontCoord;
void main() {
  gl_Position = aFramePosition;
  vTexCoord = aFramePosition.xy * 0.5 + 0.5;
  vUnderCoord = (uUnderMatrix * vec4(vTexCoord, 0.0, 1.0)).xy;
  vFrontCoord = (uFrontMatrix * vec4(vTexCoord, 0.0, 1.0)).xy;
}
"""

        // Under layer over the input, the person restored through the mask (placed by matrix and
        // clip rect, or by a plain scale/offset), the result quantized to 8 bits, then the front
        // layer over that.
        private const val FUSED_FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform sampler2D uTexSampler;
uniform samplerExternalOES uUnder;
uniform samplerExternalOES uFront;
uniform sampler2D uMaskSampler;
uniform float uUnderOn;
uniform float uFrontOn;
uniform float uMaskOn;
uniform vec4 uMaskXform;
uniform float uMaskPlaced;
uniform highp mat3 uMaskM;
uniform highp vec4 uMaskRect;
uniform highp vec2 uOutSize;
varying highp vec2 vTexCoord;
varying highp vec2 vUnderCoord;
varying highp vec2 vFrontCoord;
void main() {
  vec4 base = texture2D(uTexSampler, vTexCoord);
  if (uUnderOn > 0.5) {
    vec4 layer = texture2D(uUnder, vUnderCoord);
    vec3 c = layer.rgb + base.rgb * (1.0 - layer.a);
    if (uMaskOn > 0.5) {
      float ma;
      if (uMaskPlaced > 0.5) {
        highp vec3 q = uMaskM * vec3(vTexCoord.x * uOutSize.x, (1.0 - vTexCoord.y) * uOutSize.y, 1.0);
        highp vec2 mc = q.xy / q.z;
        float inside = step(0.0, q.z) * step(uMaskRect.x, mc.x) * step(mc.x, uMaskRect.z) * step(uMaskRect.y, mc.y) * step(mc.y, uMaskRect.w);
        ma = texture2D(uMaskSampler, mc).a * inside;
      } else {
        vec2 mc = vec2(vTexCoord.x, 1.0 - vTexCoord.y) * uMaskXform.xy + uMaskXform.zw;
        ma = texture2D(uMaskSampler, mc).a;
      }
      c = mix(c, base.rgb, ma);
    }
    highp vec3 k = floor(clamp(c, 0.0, 1.0) * 255.0 + 0.5) / 255.0;
    base = vec4(k, 1.0);
  }
  if (uFrontOn > 0.5) {
    vec4 layer = texture2D(uFront, vFrontCoord);
    vec3 c = layer.rgb + base.rgb * (1.0 - layer.a);
    base = vec4(c, 1.0);
  }
  gl_FragColor = base;
}
"""
    }
}
