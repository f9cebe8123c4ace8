/*
 * Composites the frames kept by PipBlends over each incoming video frame as a Media3 GL effect.
 * For each presentation time, drawFrame asks the shared PipBlends for every PIP's kept texture
 * near that time, which also recycles older frames. It then runs one full-screen pass per hit:
 * earlier passes render into two ping-pong textures created on first need, and the final pass
 * writes into the framebuffer that was bound on entry. One fragment program is compiled and cached
 * per blend mode.
 */
package com.rentaro.render.edit

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import com.rentaro.render.gpu.BlendGlsl

/**
 * Blends the kept PIP frames over the input in screen space, one pass per active PIP.
 */
class PipBlendEffect(private val blends: PipBlends) : GlEffect {
  companion object {
    /**
     * Maps the clip-space quad corners to uv, so (-1,-1) samples (0,0) and (1,1) samples (1,1).
     */
    private const val VERT = """
attribute vec4 aFramePosition;
varying vec2 vTexCoord;
void main() { gl_Position = aFramePosition; vTexCoord = aFramePosition.xy * 0.5 + 0.5; }
"""

    /**
     * Calls an `over` function that prog prepends; the PIP colour is premultiplied by its alpha
     * before blending, and the output alpha is forced to 1.
     */
    private const val FRAG = """
uniform sampler2D uTexSampler;
uniform sampler2D uPip;
uniform float uOn;
varying vec2 vTexCoord;
void main() {
  vec4 b = texture2D(uTexSampler, vTexCoord);
  if (uOn < 0.5) { gl_FragColor = b; return; }
  vec4 s = texture2D(uPip, vTexCoord);
  gl_FragColor = vec4(over(b.rgb, vec4(s.rgb * s.a, s.a)), 1.0);
}
"""
  }

  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = Program()
  /**
   * Only true when no PIP was ever added; PIPs with no kept frame still cost a passthrough draw.
   */
  override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = blends.pips.isEmpty()

  private inner class Program : BaseGlShaderProgram(false, 1) {
    private val programs = HashMap<Int, GlProgram>()
    /** Ping-pong targets for chained blend passes. */
    private val tmp = intArrayOf(-1, -1)
    // Framebuffers attached to the tmp textures of the same index; -1 means not created yet.
    private val tmpFbo = intArrayOf(-1, -1)
    private var w = 0; private var h = 0
    // Output keeps the input size, and w and h size the ping-pong textures and each pass's
    // viewport.
    override fun configure(inputWidth: Int, inputHeight: Int): Size { w = inputWidth; h = inputHeight; return Size(w, h) }

    private fun prog(mode: Int) = programs.getOrPut(mode) {
      // The blend helper functions are only prepended for modes other than 0 and 16.
      val frag = "precision highp float;\n" +
        (if (mode == 0 || mode == 16) "" else """
float bl_hard(float b, float s) { return s <= 0.5 ? b * 2.0 * s : b + (2.0 * s - 1.0) - b * (2.0 * s - 1.0); }
float bl_soft(float b, float s) {
  if (s <= 0.5) return b - (1.0 - 2.0 * s) * b * (1.0 - b);
  float d = b <= 0.25 ? ((16.0 * b - 12.0) * b + 4.0) * b : sqrt(b);
  return b + (2.0 * s - 1.0) * (d - b);
}
float bl_dodge(float b, float s) { return b <= 0.0 ? 0.0 : (s >= 1.0 ? 1.0 : min(1.0, b / (1.0 - s))); }
float bl_burn(float b, float s) { return b >= 1.0 ? 1.0 : (s <= 0.0 ? 0.0 : 1.0 - min(1.0, (1.0 - b) / s)); }
float bl_lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }
vec3 bl_clip(vec3 c) {
  float l = bl_lum(c);
  float n = min(c.r, min(c.g, c.b));
  float x = max(c.r, max(c.g, c.b));
  if (n < 0.0) c = l + (c - l) * l / (l - n);
  if (x > 1.0) c = l + (c - l) * (1.0 - l) / (x - l);
  return c;
}
vec3 bl_setlum(vec3 c, float l) { return bl_clip(c + (l - bl_lum(c))); }
float bl_sat(vec3 c) { return max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b)); }
vec3 bl_setsat(vec3 c, float s) {
  float mx = max(c.r, max(c.g, c.b));
  float mn = min(c.r, min(c.g, c.b));
  return mx > mn ? (c - mn) * s / (mx - mn) : vec3(0.0);
}
""") + BlendGlsl.overFn("over", mode) + FRAG
      GlProgram(VERT, frag).apply { setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4) }
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
      try {
        // PIPs with a kept frame for this time; none means a plain passthrough.
        val applied = blends.pips.mapNotNull { p -> blends.at(p, presentationTimeUs)?.let { p.mode to it } }
        // Passthrough uses the mode 0 program with no PIP texture, so uOn is 0 and the input is
        // copied into the current framebuffer.
        if (applied.isEmpty()) { draw(prog(0), inputTexId, -1); return }
        // Intermediate passes rebind the framebuffer, so the one bound on entry is saved for the
        // last pass.
        val prevFbo = IntArray(1); GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prevFbo, 0)
        var input = inputTexId
        applied.forEachIndexed { i, (mode, pipTex) ->
          val last = i == applied.lastIndex
          // Alternating slots keep a pass from reading the texture it writes: with three hits,
          // input goes to tmp[0], tmp[0] to tmp[1], and tmp[1] to the saved framebuffer.
          val slot = i % 2
          if (!last && tmp[slot] == -1) { tmp[slot] = GlUtil.createTexture(w, h, false); tmpFbo[slot] = GlUtil.createFboForTexture(tmp[slot]) }
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, if (last) prevFbo[0] else tmpFbo[slot])
          // Set on every pass because the viewport is shared GL state.
          GLES20.glViewport(0, 0, w, h)
          draw(prog(mode), input, pipTex)
          if (!last) input = tmp[slot]
        }
      } catch (e: GlUtil.GlException) { throw VideoFrameProcessingException(e) }
    }
    private fun draw(p: GlProgram, a: Int, b: Int) {
      p.use()
      p.setSamplerTexIdUniform("uTexSampler", a, 0)
      // With no PIP, the input is bound to the second sampler as well so it never samples an
      // unbound unit.
      p.setSamplerTexIdUniform("uPip", if (b != -1) b else a, 1)
      p.setFloatUniform("uOn", if (b == -1) 0f else 1f)
      p.bindAttributesAndUniforms()
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
    override fun release() {
      super.release()
      // Each delete is wrapped so one failure does not skip the remaining programs.
      programs.values.forEach { runCatching { it.delete() } }
      for (s in 0..1) {
        if (tmpFbo[s] != -1) GLES20.glDeleteFramebuffers(1, intArrayOf(tmpFbo[s]), 0)
        if (tmp[s] != -1) GLES20.glDeleteTextures(1, intArrayOf(tmp[s]), 0)
      }
      // Also deletes every kept and free texture of all PIPs.
      blends.release()
    }
  }
}
