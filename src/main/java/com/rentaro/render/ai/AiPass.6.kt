package com.rentaro.render.ai

import android.graphics.Bitmap
import android.opengl.GLES20
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.Lazy
import kotlin.jvm.internal.Ref

class AiPass {

    private val gl = FxGl()

    // Blurs the scissored region in two steps: a 5x5 box over a 2x2 downsample into [tmpTgt],
    // then a wider 5x5 box of that into [outTgt].
    private fun box2Blur(
        w: Int, h: Int, pass: AiPass, tmpTgt: FxGl.Target, tex: Ref.IntRef, outTgt: FxGl.Target,
        rx: Ref.DoubleRef, x0: Int, ry: Ref.DoubleRef, rw: Ref.DoubleRef, y0: Int, rh: Ref.DoubleRef,
        spanA: Int, spanB: Int, texel: FloatArray
    ) {
        // The scissor is set before both passes, so neither pass writes outside the region.
        sourceScissor(rx, x0, ry, rw, y0, rh, w, h, 14)
        pass.gl.pass(
            pass.prog(
                "box2down",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir; uniform vec2 uPx;
vec3 down(highp vec2 p) {
  vec2 d = uPx * 0.5;
  return 0.25 * (texture2D(uTex, p + vec2(-d.x, -d.y)).rgb + texture2D(uTex, p + vec2(d.x, -d.y)).rgb + texture2D(uTex, p + vec2(-d.x, d.y)).rgb + texture2D(uTex, p + vec2(d.x, d.y)).rgb);
}
void main() {
  highp vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) s += down(vUv + uDir * vec2(float(j), float(i)));
  gl_FragColor = vec4(s / 25.0, 1.0);
}"""
            ),
            tmpTgt.fbo, w, h, listOf("uTex" to tex.element)
        ) {
            // Taps are 4.2 / span apart in UV, so the five reach ±8.4 / span, e.g. span 1000 gives
            // a step of 0.0042.
            GLES20.glUniform2f(it.u("uDir"), 4.2f / spanA, 4.2f / spanB)
            // Doubled because the shader halves it, which puts the four down() taps one texel
            // either side of each sample point.
            GLES20.glUniform2f(it.u("uPx"), texel[0] * 2f, texel[1] * 2f)
        }
        pass.gl.pass(
            pass.prog(
                "box2",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  highp vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) s += texture2D(uTex, vUv + uDir * vec2(float(j), float(i))).rgb;
  gl_FragColor = vec4(s / 25.0, 1.0);
}"""
            ),
            outTgt.fbo, w, h, listOf("uTex" to tmpTgt.tex)
        ) {
            // Double the first step, so this box reaches ±16.8 / span and widens the blur of the
            // already blurred [tmpTgt].
            GLES20.glUniform2f(it.u("uDir"), 8.4f / spanA, 8.4f / spanB)
        }
    }

    // Downsamples the scissored region, then runs separable 5-tap box blurs at a near and a far
    // radius into [nearTgt] and [farTgt].
    private fun boxBlur(
        w: Int, h: Int, pass: AiPass, tex: Ref.IntRef, nearTgt: FxGl.Target, farTgt: FxGl.Target,
        rx: Ref.DoubleRef, x0: Int, ry: Ref.DoubleRef, rw: Ref.DoubleRef, y0: Int, rh: Ref.DoubleRef,
        halfLazy: Lazy<FxGl.Target>, texel: FloatArray, nearTmpLazy: Lazy<FxGl.Target>,
        spanA: Int, spanB: Int, farTmpLazy: Lazy<FxGl.Target>
    ) {
        // The scissor is set once and covers all five passes below.
        sourceScissor(rx, x0, ry, rw, y0, rh, w, h, 14)
        pass.gl.pass(
            pass.prog(
                "down",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""
            ),
            halfTarget(halfLazy).fbo, w, h, listOf("uTex" to tex.element)
        ) {
            // Doubled because the shader halves it, which makes the four averaged taps sit one
            // texel either side of vUv.
            GLES20.glUniform2f(it.u("uPx"), texel[0] * 2f, texel[1] * 2f)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            nearTmpTarget(nearTmpLazy).fbo, w, h, listOf("uTex" to halfTarget(halfLazy).tex)
        ) {
            // The vertical pass steps by spanA and the next horizontal pass by spanB; together
            // they give a separable 5x5 box over the half-size image.
            GLES20.glUniform2f(it.u("uDir"), 0f, 4.2f / spanA)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            nearTgt.fbo, w, h, listOf("uTex" to nearTmpTarget(nearTmpLazy).tex)
        ) {
            // Uses spanB for the horizontal step, where the pass before used spanA vertically.
            GLES20.glUniform2f(it.u("uDir"), 4.2f / spanB, 0f)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            farTmpTarget(farTmpLazy).fbo, w, h, listOf("uTex" to nearTgt.tex)
        ) {
            // The far blur reads nearTgt, so it blurs the already near-blurred image and must run
            // after the near passes have written it.
            GLES20.glUniform2f(it.u("uDir"), 0f, 8.4f / spanA)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            farTgt.fbo, w, h, listOf("uTex" to farTmpTarget(farTmpLazy).tex)
        ) {
            // The far pair uses twice the near step (8.4 against 4.2) in the same
            // vertical-then-horizontal order.
            GLES20.glUniform2f(it.u("uDir"), 8.4f / spanB, 0f)
        }
    }

    // Per-face retouch (dark circles, smile lines, eyes, teeth, evenness, wrinkles, blemishes)
    // plus skin whitening and tone, driven by the face masks and the blurred layers.
    private fun detailPass(
        pass: AiPass, tgtA: FxGl.Target, w: Int, h: Int, tex: Ref.IntRef, dual: Boolean,
        b1Tgt: FxGl.Target, b2Tgt: FxGl.Target, maskATgt: FxGl.Target,
        maskBTgt: FxGl.Target, maskCTgt: FxGl.Target, texel: FloatArray,
        width: Int, white: Float, toneOn: Boolean, tone: Retouch.Tone?,
        beauty: Beauty?, list: List<Map<String, Float>>
    ) {
        // Face index comes from mask C's red channel as round(r * 8) - 1, so 0 means no face (-1)
        // and only indices 0..4 get strengths. The shader copies per-face values with an i == idx
        // loop because GLSL ES 2.0 fragment shaders need constant indexes into uniform arrays.
        pass.gl.pass(
            pass.prog(
                "detail",
                """
precision mediump float;
varying highp vec2 vUv;

vec3 rgb2hsv(vec3 c) {
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-4)), d / (q.x + 1e-4), q.x);
}
vec3 hsv2rgb(vec3 c) {
  vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
  return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
float skinGate(vec3 c) {
  vec3 h = rgb2hsv(c);
  float hue = 1.0 - smoothstep(0.09, 0.12, h.x) * (1.0 - smoothstep(0.86, 0.9, h.x));
  return hue * smoothstep(0.2, 0.23, h.z);
}
float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 liftLut(vec3 c) { return 1.0 - pow(1.0 - c, vec3(1.12)); }
int faceIdx(sampler2D m, highp vec2 uv) { return int(floor(texture2D(m, uv).r * 8.0 + 0.5)) - 1; }

uniform sampler2D uTex; uniform sampler2D uB1; uniform sampler2D uB2; uniform sampler2D uMaskA; uniform sampler2D uMaskB; uniform sampler2D uMaskC;
uniform vec2 uPx; uniform float uWidth;
uniform float uDark[5]; uniform float uSmile[5]; uniform float uEye[5]; uniform float uTeeth[5];
uniform float uEven[5]; uniform float uDewr[5]; uniform float uBlem[5];
uniform float uWhite; uniform float uToneOn; uniform vec3 uTone; uniform float uToneCool; uniform float uDegree; uniform float uWarm;
vec3 teethLut(vec3 c) {
  float l = luma(c);
  vec3 d = mix(c, vec3(l), 0.8);
  float k = 0.14 + 0.48 * pow(clamp((l - 0.45) / 0.33, 0.0, 1.0), 1.5);
  return d + (1.0 - d) * k;
}
vec3 whiteLut(vec3 c) { vec3 r = 1.0 - pow(1.0 - c, vec3(1.25)); r.b += 0.025 * (1.0 - r.b); return r; }
vec3 toned(vec3 c) {
  vec3 h = rgb2hsv(c);
  h.x = fract(h.x + uTone.y / 360.0);
  h.y = clamp(h.y * (1.0 + uTone.z), 0.0, 1.0);
  vec3 r = hsv2rgb(h);
  r = clamp(r + uTone.x * (1.0 - 0.35 * abs(2.0 * luma(r) - 1.0)), 0.0, 1.0);
  if (uToneCool > 0.0) r = mix(r, r * vec3(0.97, 1.0, 1.04), uToneCool);
  return r;
}
void main() {
  vec4 s4 = texture2D(uTex, vUv);
  vec3 s = s4.rgb;
  vec4 A = texture2D(uMaskA, vUv); vec4 B = texture2D(uMaskB, vUv);
  int idx = faceIdx(uMaskC, vUv);
  vec3 b1 = texture2D(uB1, vUv).rgb; vec3 b2 = texture2D(uB2, vUv).rgb;
  float gate = skinGate(s);
  vec3 r = s;
  if (idx >= 0) {
    float dI = 0.0; float sI = 0.0; float eI = 0.0; float wI = 0.0; float bI = 0.0; float yI = 0.0; float tI = 0.0;
    for (int i = 0; i < 5; i++) if (i == idx) { dI = uDark[i]; sI = uSmile[i]; eI = uEven[i]; wI = uDewr[i]; bI = uBlem[i]; yI = uEye[i]; tI = uTeeth[i]; }
    vec3 lowSwap = clamp(b2 + (r - b1), 0.0, 1.0);
    if (dI > 0.0 && A.b > 0.0) {
      float diff = clamp(15.0 * (lowSwap.r - r.r) + 1.0, 0.0, 1.0);
      vec3 n = mix(lowSwap, liftLut(lowSwap), 0.4 * A.b);
      r = mix(r, n, dI * A.b * diff);
    }
    if (sI > 0.0 && B.r > 0.0) {
      float diff = clamp(5.0 * max(1.0, 1080.0 / uWidth) * (lowSwap.r - r.r) + 1.0, 0.0, 1.0);
      vec3 n = mix(lowSwap, liftLut(lowSwap), 0.4 * B.r);
      r = mix(r, n, sI * B.r * diff);
    }
    if (eI > 0.0) r = mix(r, clamp(b2 + (r - b1) * 0.85, 0.0, 1.0), eI * 0.75 * A.r * gate);
    if (wI > 0.0) { vec3 up = r + max(b1 - r, vec3(0.0)) * 0.85; r = mix(r, up, wI * A.r * gate); }
    if (bI > 0.0) {
      float spot = clamp((luma(b1) - luma(r) - 0.025) * 14.0, 0.0, 1.0);
      r = mix(r, clamp(b1 + (r - b1) * 0.25, 0.0, 1.0), bI * spot * A.r * gate);
    }
    if (yI > 0.0 && B.g > 0.0) {
      vec3 m = vec3(0.0);
      for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) m += texture2D(uTex, vUv + vec2(float(i) * 2.2, float(j) * 2.6) * uPx).rgb;
      m /= 25.0;
      vec3 boosted = clamp(m + 3.0 * (r - m), 0.0, 1.0);
      r = mix(r, max(r, boosted), yI * B.g * 0.5);
    }
    if (tI > 0.0 && B.b > 0.0) {
      vec3 hv = rgb2hsv(r);
      float yellow = smoothstep(0.04, 0.07, hv.x) * (1.0 - smoothstep(0.17, 0.22, hv.x));
      float teeth = smoothstep(0.38, 0.55, luma(r)) * max(1.0 - smoothstep(0.12, 0.3, hv.y), yellow * (1.0 - smoothstep(0.35, 0.55, hv.y)));
      r = mix(r, mix(r, teethLut(r), min(1.0, B.b * teeth * 1.4)), tI);
    }
  }
  float skin = A.g * gate;
  if (uWhite > 0.0) r = mix(r, mix(r, whiteLut(r), uWhite), skin);
  if (uToneOn > 0.5) {
    vec3 t = mix(r, toned(r), skin);
    r = mix(r, t, uDegree);
    float w = 2.0 * uWarm * (uWarm < 0.0 ? 0.2 : 0.3);
    vec3 warmed = w > 0.0 ? r * vec3(1.0 + 0.10 * w, 1.0 + 0.03 * w, 1.0 - 0.10 * w) : r * vec3(1.0 + 0.10 * w, 1.0, 1.0 - 0.12 * w);
    r = mix(r, clamp(warmed, 0.0, 1.0), min(1.0, abs(w) * 4.0) * skin);
  }
  gl_FragColor = vec4(r, s4.a);
}"""
            ),
            tgtA.fbo, w, h, listOf(
                "uTex" to tex.element, "uB1" to (if (dual) b1Tgt.tex else tex.element), "uB2" to (if (dual) b2Tgt.tex else tex.element), "uMaskA" to maskATgt.tex,
                "uMaskB" to maskBTgt.tex, "uMaskC" to maskCTgt.tex
            )
        ) {
            // One texel here, so the bright-eye 5x5 grid spans about ±4.4 texels across and ±5.2
            // down.
            GLES20.glUniform2f(it.u("uPx"), texel[0], texel[1])
            // The smile-line gate scales by max(1, 1080 / width), e.g. width 540 doubles the
            // factor to 10, while widths of 1080 and above keep 5.
            GLES20.glUniform1f(it.u("uWidth"), width.toFloat())
            // Each array passed to glUniform1fv must hold at least 5 values from offset 0, one per
            // face slot; shorter arrays make the call throw.
            GLES20.glUniform1fv(it.u("uDark"), 5, sourceArr(list, "darkCircles"), 0)
            GLES20.glUniform1fv(it.u("uSmile"), 5, sourceArr(list, "smileLines"), 0)
            GLES20.glUniform1fv(it.u("uEye"), 5, sourceArr(list, "brightEye"), 0)
            GLES20.glUniform1fv(it.u("uTeeth"), 5, sourceArr(list, "teeth"), 0)
            GLES20.glUniform1fv(it.u("uEven"), 5, sourceArr(list, "even"), 0)
            GLES20.glUniform1fv(it.u("uDewr"), 5, sourceArr(list, "dewrinkle"), 0)
            GLES20.glUniform1fv(it.u("uBlem"), 5, sourceArr(list, "blemishes"), 0)
            GLES20.glUniform1f(it.u("uWhite"), white)
            GLES20.glUniform1f(it.u("uToneOn"), if (toneOn) 1f else 0f)
            // A null tone gives zero lift, hue shift and saturation change, but toned() still
            // round-trips through HSV. dH is in degrees because the shader divides it by 360.
            GLES20.glUniform3f(it.u("uTone"), (tone?.dL ?: 0.0).toFloat(), (tone?.dH ?: 0.0).toFloat(), (tone?.dS ?: 0.0).toFloat())
            GLES20.glUniform1f(it.u("uToneCool"), (tone?.cool ?: 0.0).toFloat())
            // Degree and warmth arrive as percentages. In the shader, w = 2 * uWarm * 0.3 when
            // warming and 0.2 when cooling, e.g. warmth 50 gives w = 0.3 and full blend (min(1,
            // 1.2)), while -50 gives w = -0.2 and 0.8 blend, both scaled by the skin mask.
            GLES20.glUniform1f(it.u("uDegree"), (beauty?.tone?.degree ?: 0f) / 100f)
            GLES20.glUniform1f(it.u("uWarm"), (beauty?.tone?.warmth ?: 0f) / 100f)
        }
    }

    private fun makeupStage(pass: AiPass, list: List<MakeupDraw.Paint>, w: Int, h: Int, beauty: Beauty, pick: SourceFx.Pick) {
        pass.makeup(list, w, h, beauty, pick.srcMs)
    }

    private fun bodyWorkFor(pass: AiPass, key: BodyKey): BodyWork = pass.bodyTake(key)

    private class BodyWork(
        val grid: ByteBuffer, val gridF: FloatBuffer, val gw: Int, val gh: Int,
        val region: Bitmap, val box: DoubleArray
    )
}
