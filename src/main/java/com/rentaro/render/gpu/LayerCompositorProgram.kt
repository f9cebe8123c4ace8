package com.rentaro.render.gpu

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import com.rentaro.render.FrameRenderer
import com.rentaro.render.OverlayStats
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Composites one [FrameRenderer] over the video frame. The renderer draws into a [Surface] whose
 * [SurfaceTexture] is the layer texture (a hardware canvas, or a software one when [soft]); a
 * frame whose key equals the one on the texture is not drawn again. With a [subject] the person
 * is restored over the layer through the matte ("behind the subject"). [ahead] is how many
 * frames the caller lets the layer run ahead; this program draws each layer frame when it is
 * needed.
 */
class LayerCompositorProgram(
    private val renderer: FrameRenderer,
    private val subject: SubjectMask?,
    private val ahead: Int = 1,
    private val soft: Boolean = false,
) : BaseGlShaderProgram(false, 1), OverlayStats {

    /** The layer texture for one frame: its id, its texture matrix, whether it draws, whether the matte applies. */
    class Ready(val tex: Int, val matrix: FloatArray, val on: Boolean, val maskOn: Boolean)

    private var width = 0
    private var height = 0
    private var program: GlProgram? = null

    private var layerTex = -1
    private var texture: SurfaceTexture? = null
    private var surface: Surface? = null
    private val layerMatrix = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }
    private var shownKey = -1L
    private val arrived = Semaphore(0)
    private val callbacks by lazy { HandlerThread("rentaro-layer-frames").apply { start() } }

    private var maskTex = -1
    private var maskIndex = -1
    private var maskVersion = Long.MIN_VALUE
    private val maskM = FloatArray(9)
    private val maskRect = FloatArray(4)
    private var maskPlaced = false

    override var frames: Int = 0
        private set
    override var redraws: Int = 0
        private set
    override var drawNanos: Long = 0L
        private set
    override var uploadNanos: Long = 0L
        private set
    override var waitNanos: Long = 0L
        private set
    override var firstTimeUs: Long = Long.MIN_VALUE
        private set
    override val passDetail: String
        get() = "layer $frames frames, $redraws drawn (ahead $ahead${if (soft) ", software" else ""}) " +
            "draw=${drawNanos / 1_000_000} latch=${uploadNanos / 1_000_000} wait=${waitNanos / 1_000_000}"

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        if (inputWidth != width || inputHeight != height) {
            width = inputWidth
            height = inputHeight
            texture?.setDefaultBufferSize(width, height)
            shownKey = -1L
        }
        return Size(inputWidth, inputHeight)
    }

    /** True when the renderer draws nothing at [timeUs]. */
    fun drawsNothingAt(timeUs: Long): Boolean = renderer.frameKey(timeUs) == -1L

    /** True when the layer at [timeUs] is one plain picture: no plane with a blend mode or an effect. */
    fun plainAt(timeUs: Long): Boolean = renderer.planesAt(timeUs)?.all { it.blend == 0 && it.fx == null } ?: true

    /** Counts a frame on which this tier is not drawn at all. */
    fun passOver(timeUs: Long) {
        frames++
        if (firstTimeUs == Long.MIN_VALUE) firstTimeUs = timeUs
    }

    /** Bookkeeping after a frame that used [ready]. */
    fun after(timeUs: Long) {
        frames++
        if (firstTimeUs == Long.MIN_VALUE) firstTimeUs = timeUs
    }

    /** Draws the layer for [timeUs] onto its texture when its key changed, and uploads the matte. */
    fun ready(timeUs: Long): Ready {
        val key = renderer.frameKey(timeUs)
        if (key == -1L) return Ready(if (layerTex == -1) 0 else layerTex, layerMatrix, false, false)
        ensureSurface()
        // The two reserved keys (always draw afresh, and the video layer's) never match the shown one.
        if (key != shownKey || key <= -9223372036854775806L) {
            val t0 = System.nanoTime()
            val s = surface!!
            val c = if (soft) s.lockCanvas(null) else s.lockHardwareCanvas()
            try {
                c.drawColor(0, PorterDuff.Mode.CLEAR)
                val planes = renderer.planesAt(timeUs)
                if (planes != null) for (p in planes) p.draw(c) else renderer.draw(c, timeUs)
            } finally {
                s.unlockCanvasAndPost(c)
            }
            val t1 = System.nanoTime()
            drawNanos += t1 - t0
            if (arrived.tryAcquire(1, TimeUnit.SECONDS)) {
                val t2 = System.nanoTime()
                waitNanos += t2 - t1
                texture!!.updateTexImage()
                texture!!.getTransformMatrix(layerMatrix)
                uploadNanos += System.nanoTime() - t2
            }
            shownKey = key
            redraws++
        }
        return Ready(layerTex, layerMatrix, true, uploadMask(timeUs))
    }

    /** Sets the matte uniforms of [p], the matte on texture unit [unit] (the input texture stands in when off). */
    fun bindMask(p: GlProgram, maskOn: Boolean, inputTexId: Int, unit: Int) {
        p.setFloatUniform("uMaskOn", if (maskOn) 1f else 0f)
        p.setSamplerTexIdUniform("uMaskSampler", if (maskOn && maskTex != -1) maskTex else inputTexId, unit)
        p.setFloatUniform("uMaskPlaced", if (maskOn && maskPlaced) 1f else 0f)
        p.setFloatsUniform("uMaskM", maskM)
        p.setFloatsUniform("uMaskRect", maskRect)
        p.setFloatsUniform("uOutSize", floatArrayOf(width.toFloat(), height.toFloat()))
        p.setFloatsUniform("uMaskXform", maskXform())
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            val r = ready(presentationTimeUs)
            var p = program
            if (p == null) {
                p = GlProgram(VERTEX_SHADER, FRAGMENT_SHADER)
                p.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
                program = p
            }
            p.use()
            p.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            p.setSamplerTexIdUniform("uLayer", if (r.on) r.tex else layerTexOrCreate(), 1)
            p.setFloatsUniform("uLayerMatrix", r.matrix)
            p.setFloatUniform("uLayerOn", if (r.on) 1f else 0f)
            bindMask(p, r.maskOn, inputTexId, 2)
            p.bindAttributesAndUniforms()
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
        after(presentationTimeUs)
    }

    override fun flush() {
        super.flush()
        shownKey = -1L
    }

    override fun release() {
        super.release()
        try {
            program?.delete()
            if (maskTex != -1) GlUtil.deleteTexture(maskTex)
            if (layerTex != -1) GlUtil.deleteTexture(layerTex)
        } catch (e: GlUtil.GlException) {
            // best-effort cleanup
        }
        program = null; maskTex = -1; layerTex = -1
        surface?.release(); texture?.release()
        surface = null; texture = null
        callbacks.quitSafely()
    }

    private fun layerTexOrCreate(): Int {
        if (layerTex == -1) layerTex = GlUtil.createExternalTexture()
        return layerTex
    }

    private fun ensureSurface() {
        if (surface != null) return
        val st = SurfaceTexture(layerTexOrCreate())
        st.setDefaultBufferSize(width.coerceAtLeast(1), height.coerceAtLeast(1))
        st.setOnFrameAvailableListener({ arrived.release() }, Handler(callbacks.looper))
        texture = st
        surface = Surface(st)
    }

    /** Uploads the matte frame for [timeUs] when it changed; false when there is none to apply. */
    private fun uploadMask(timeUs: Long): Boolean {
        val s = subject ?: return false
        val idx = s.indexAt(timeUs)
        if (idx < 0) return false
        maskPlaced = s.placeAt(timeUs, width, height, maskM, maskRect)
        if (idx == maskIndex && s.version == maskVersion && maskTex != -1) return true
        val bmp = s.bitmap(idx) ?: return false
        val t0 = System.nanoTime()
        val up = if (!MaskUploads.packed && bmp.config == Bitmap.Config.ALPHA_8) bmp.copy(Bitmap.Config.ARGB_8888, false) else bmp
        if (maskTex == -1) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            maskTex = ids[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTex)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, up, 0)
        if (up !== bmp) up.recycle()
        uploadNanos += System.nanoTime() - t0
        maskIndex = idx
        maskVersion = s.version
        return true
    }

    /** Scale and offset taking output uv (y down) to matte uv when the matte covers the frame at its own aspect. */
    private fun maskXform(): FloatArray {
        val ma = subject?.aspect ?: 1f
        val oa = if (height > 0) width.toFloat() / height else 1f
        return if (ma > oa) floatArrayOf(oa / ma, 1f, (1f - oa / ma) / 2f, 0f)
        else floatArrayOf(1f, ma / oa, 0f, (1f - ma / oa) / 2f)
    }

    private companion object {
        const val VERTEX_SHADER = """
attribute vec4 aFramePosition;
uniform mat4 uLayerMatrix;
varying highp vec2 vTexCoord;
varying highp vec2 vLayerCoord;
void main() {
  gl_Position = aFramePosition;
  vTexCoord = aFramePosition.xy * 0.5 + 0.5;
  vLayerCoord = (uLayerMatrix * vec4(vTexCoord, 0.0, 1.0)).xy;
}
"""

        // The layer (premultiplied) over the input; with a matte the person is put back over the layer.
        const val FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform sampler2D uTexSampler;
uniform samplerExternalOES uLayer;
uniform sampler2D uMaskSampler;
uniform float uLayerOn;
uniform float uMaskOn;
uniform vec4 uMaskXform;
uniform float uMaskPlaced;
uniform highp mat3 uMaskM;
uniform highp vec4 uMaskRect;
uniform highp vec2 uOutSize;
varying highp vec2 vTexCoord;
varying highp vec2 vLayerCoord;
void main() {
  vec4 base = texture2D(uTexSampler, vTexCoord);
  if (uLayerOn > 0.5) {
    vec4 layer = texture2D(uLayer, vLayerCoord);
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
    base = vec4(c, 1.0);
  }
  gl_FragColor = base;
}
"""
    }
}
