package com.rentaro.render.ai

import android.opengl.GLES20
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import kotlin.jvm.internal.Ref

// GPU render passes for edge, spot, downsample, ring and smoothing work, and the retouch
// stage that chains them.
class AiPass {
    private val gl = FxGl()

    /**
     * Edge-aware blur with four taps each side along uDir. The base weights sum to 1 (0.18 + 2 x
     * 0.41). A neighbour's weight reaches zero once its colour distance from the centre is about
     * 0.19 (1 / 5.2486). The blur applies only where area > 0.1 and fades out as the kept weight
     * drops from 0.5 to 0.4, so pixels beside strong edges stay unchanged. Alpha is min(1, about
     * 50 x the green change squared) and saturates at a change near 0.14.
     */
    private fun edgePass(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        src: FxGl.Target,
        origTex: Int,
        maskTarget: FxGl.Target,
        size: Int,
    ) {
        pass.gl.pass(
            pass.prog("edge", """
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

uniform sampler2D uTex; uniform sampler2D uOrig; uniform sampler2D uMaskA; uniform vec2 uDir; uniform float uVar;
float W(int i) { return i == 0 ? 0.18 : i == 1 ? 0.15 : i == 2 ? 0.12 : i == 3 ? 0.09 : 0.05; }
void main() {
  vec4 c0 = texture2D(uTex, vUv);
  float area = texture2D(uMaskA, vUv).r * skinGate(texture2D(uOrig, vUv).rgb);
  vec3 sum = c0.rgb * W(0); float ws = W(0);
  for (int i = 1; i < 5; i++) {
    for (int s = -1; s <= 1; s += 2) {
      vec3 c = texture2D(uTex, vUv + uDir * float(i * s)).rgb;
      float w = W(i) * (1.0 - min(1.0, 5.2486 * length(c - c0.rgb)));
      sum += c * w; ws += w;
    }
  }
  vec3 m = sum / max(ws, 1e-4);
  vec3 r = area > 0.1 ? mix(c0.rgb, m, smoothstep(0.4, 0.5, ws)) : c0.rgb;
  float a = 1.0;
  if (uVar > 0.5) { float g = texture2D(uOrig, vUv).g; float dd = (g - r.g) * 7.07; a = min(1.0, dd * dd); }
  gl_FragColor = vec4(r, a);
}"""),
            out.fbo, w, h,
            listOf("uTex" to src.tex, "uOrig" to origTex, "uMaskA" to maskTarget.tex),
        ) {
            // Vertical only: taps step 2.5 / size in v, so the outermost tap reaches 10 / size.
            // Because uVar is 1, the alpha branch always runs for this pass.
            GLES20.glUniform2f(it.u("uDir"), 0f, 2.5f / size)
            GLES20.glUniform1f(it.u("uVar"), 1f)
        }
    }

    /**
     * Lifts pixels whose green sits below the blurred green. c is 28.87 times that drop, so only
     * drops between about 0.017 and 0.173 are lifted and deeper ones are left alone. The blend
     * toward 1 - (1 - s)^1.12 runs from 0.4 x area at c = 0.5 to 0.8 x area at c = 5.
     */
    private fun spotPass(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        tex: Ref.IntRef,
        blur: FxGl.Target,
        maskTarget: FxGl.Target,
    ) {
        pass.gl.pass(
            pass.prog("spot", """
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

uniform sampler2D uSrc; uniform sampler2D uBlur; uniform sampler2D uMaskA;
void main() {
  vec3 s = texture2D(uSrc, vUv).rgb;
  vec3 b = texture2D(uBlur, vUv).rgb;
  float area = texture2D(uMaskA, vUv).r * skinGate(s);
  float c = 28.87 * max(b.g - s.g, 0.0);
  float k = (c > 0.5 && c < 5.0) ? area * (0.0889 * c + 0.355) : 0.0;
  gl_FragColor = vec4(mix(s, liftLut(s), k), 1.0);
}"""),
            out.fbo, w, h,
            listOf("uSrc" to tex.element, "uBlur" to blur.tex, "uMaskA" to maskTarget.tex),
        ) {}
    }

    /**
     * Reading dst.value creates the lazily held target on first use.
     */
    private fun downPass(
        pass: AiPass,
        w: Int, h: Int,
        src: FxGl.Target,
        dst: Lazy<FxGl.Target>,
        gains: FloatArray,
        boxes: Boolean,
    ) {
        pass.gl.pass(
            pass.prog("down", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""),
            dst.value.fbo, w, h,
            listOf("uTex" to src.tex),
        ) {
            // Taps sit at plus or minus uPx / 2, which is 2 x gains with boxes and 1 x gains
            // without, and the four taps are averaged equally.
            GLES20.glUniform2f(
                it.u("uPx"),
                gains[0] * (if (boxes) 4f else 2f),
                gains[1] * (if (boxes) 4f else 2f),
            )
        }
    }

    /**
     * Three rings of 12 taps, each direction of length exactly 5, at radii 0.6, 1.2 and 4. A tap
     * is dropped once its green differs from the centre by 1 / sqrt(uK), which is about 0.14 here
     * with uK = 50. The source and program name match ringSoft, and only uK differs. Reading
     * lazySrc.value creates that target only when merged is false.
     */
    private fun ringStrong(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        merged: Boolean,
        mergedSrc: FxGl.Target,
        lazySrc: Lazy<FxGl.Target>,
        scale: Int,
    ) {
        pass.gl.pass(
            pass.prog("ring", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx; uniform float uK; uniform float uScale;
vec2 D(int i) {
  if (i == 0) return vec2(5.0, 0.0); if (i == 1) return vec2(4.0, 3.0); if (i == 2) return vec2(3.0, 4.0); if (i == 3) return vec2(0.0, 5.0);
  if (i == 4) return vec2(-3.0, 4.0); if (i == 5) return vec2(-4.0, 3.0); if (i == 6) return vec2(-5.0, 0.0); if (i == 7) return vec2(-4.0, -3.0);
  if (i == 8) return vec2(-3.0, -4.0); if (i == 9) return vec2(0.0, -5.0); if (i == 10) return vec2(3.0, -4.0); return vec2(4.0, -3.0);
}
void main() {
  vec3 c0 = texture2D(uTex, vUv).rgb;
  vec3 sum = c0; float ws = 1.0;
  for (int r = 0; r < 3; r++) {
    float R = r == 0 ? 0.6 : r == 1 ? 1.2 : 4.0;
    for (int i = 0; i < 12; i++) {
      vec3 c = texture2D(uTex, vUv + D(i) * R * uScale * uPx).rgb;
      float dg = c.g - c0.g;
      float w = 1.0 - min(1.0, dg * dg * uK);
      sum += c * w; ws += w;
    }
  }
  gl_FragColor = vec4(sum / ws, 1.0);
}"""),
            out.fbo, w, h,
            listOf("uTex" to if (merged) mergedSrc.tex else lazySrc.value.tex),
        ) {
            GLES20.glUniform2f(it.u("uPx"), 1f / w, 1f / h)
            GLES20.glUniform1f(it.u("uK"), 50f)
            // uScale carries w, so each offset is 5 x R x 0.45 x w / scale pixels on both axes.
            // With w equal to scale, the outer ring sits 9 pixels out.
            GLES20.glUniform1f(it.u("uScale"), w * 0.45f / scale)
        }
    }

    private fun ringSoft(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        src: FxGl.Target,
        scale: Int,
    ) {
        pass.gl.pass(
            pass.prog("ring", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx; uniform float uK; uniform float uScale;
vec2 D(int i) {
  if (i == 0) return vec2(5.0, 0.0); if (i == 1) return vec2(4.0, 3.0); if (i == 2) return vec2(3.0, 4.0); if (i == 3) return vec2(0.0, 5.0);
  if (i == 4) return vec2(-3.0, 4.0); if (i == 5) return vec2(-4.0, 3.0); if (i == 6) return vec2(-5.0, 0.0); if (i == 7) return vec2(-4.0, -3.0);
  if (i == 8) return vec2(-3.0, -4.0); if (i == 9) return vec2(0.0, -5.0); if (i == 10) return vec2(3.0, -4.0); return vec2(4.0, -3.0);
}
void main() {
  vec3 c0 = texture2D(uTex, vUv).rgb;
  vec3 sum = c0; float ws = 1.0;
  for (int r = 0; r < 3; r++) {
    float R = r == 0 ? 0.6 : r == 1 ? 1.2 : 4.0;
    for (int i = 0; i < 12; i++) {
      vec3 c = texture2D(uTex, vUv + D(i) * R * uScale * uPx).rgb;
      float dg = c.g - c0.g;
      float w = 1.0 - min(1.0, dg * dg * uK);
      sum += c * w; ws += w;
    }
  }
  gl_FragColor = vec4(sum / ws, 1.0);
}"""),
            out.fbo, w, h,
            listOf("uTex" to src.tex),
        ) {
            GLES20.glUniform2f(it.u("uPx"), 1f / w, 1f / h)
            // With uK = 25, taps are dropped only once green differs by 0.2, so more neighbours
            // are kept than in ringStrong.
            GLES20.glUniform1f(it.u("uK"), 25f)
            GLES20.glUniform1f(it.u("uScale"), w * 0.45f / scale)
        }
    }

    /**
     * Smooths skin per face with a base-plus-detail split. faceIdx rounds the mask red times 8 and
     * subtracts one, so red 0 gives -1 and red 0.25 gives 1. Only indices 0 to 4 pick a gain; any
     * other index, or a gain of 0 or below, returns the source pixel unchanged. The loop compares
     * i with idx because GLSL ES 1.00 does not guarantee non-constant indexing of uniform arrays.
     * kMin falls from 1 at v = 0 to 0.5 at v = 0.5. The two curves meet at I = 0.6: I = 0.3 gives
     * t = 0.5 and s = 0.3, while I = 0.8 gives t = 1 and s = 0.5.
     */
    private fun smoothPass(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        tex: Ref.IntRef,
        pre: FxGl.Target,
        b3: FxGl.Target,
        b4: FxGl.Target,
        varT: FxGl.Target,
        maskA: FxGl.Target,
        maskC: FxGl.Target,
        gains: FloatArray,
    ) {
        // Uploads gains[0..4] as uI, so gains must hold at least five floats.
        pass.gl.pass(
            pass.prog("smooth", """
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

uniform sampler2D uSrc; uniform sampler2D uPre; uniform sampler2D uB3; uniform sampler2D uB4; uniform sampler2D uVarT;
uniform sampler2D uMaskA; uniform sampler2D uMaskC; uniform float uI[5];
void main() {
  vec3 orig = texture2D(uSrc, vUv).rgb;
  int idx = faceIdx(uMaskC, vUv);
  float I = 0.0;
  for (int i = 0; i < 5; i++) if (i == idx) I = uI[i];
  if (I <= 0.0) { gl_FragColor = vec4(orig, 1.0); return; }
  vec3 pre = texture2D(uPre, vUv).rgb; vec3 b3 = texture2D(uB3, vUv).rgb; vec3 b4 = texture2D(uB4, vUv).rgb;
  float v = texture2D(uVarT, vUv).a;
  float kMin = 1.0 - v / (v + 0.5);
  float area = texture2D(uMaskA, vUv).r * skinGate(orig) * kMin;
  vec3 even = clamp(b4 + (pre - b3), 0.0, 1.0);
  vec3 r = mix(pre, even, area);
  float s = I < 0.6 ? 0.3 : I - 0.3;
  r = mix(r, b4, s * area);
  float t = I < 0.6 ? 1.67 * I : 1.0;
  // (alpha: the share of the finest detail kept, b4 holding none of it, for the clip pass to put back)
  gl_FragColor = vec4(mix(orig, r, t), 1.0 - t * s * area);
}"""),
            out.fbo, w, h,
            listOf(
                "uSrc" to tex.element, "uPre" to pre.tex, "uB3" to b3.tex, "uB4" to b4.tex, "uVarT" to varT.tex,
                "uMaskA" to maskA.tex, "uMaskC" to maskC.tex,
            ),
        ) { GLES20.glUniform1fv(it.u("uI"), 5, gains, 0) }
    }

    internal fun retouchStage(
        w: Int, h: Int,
        pass: AiPass,
        boxes: Boolean,
        srcTex: Ref.IntRef,
        outW: Int, outH: Int,
        clipX: Ref.DoubleRef,
        clipPad: Int,
        clipY: Ref.DoubleRef,
        clipW: Ref.DoubleRef,
        clipLimit: Int,
        clipH: Ref.DoubleRef,
        gains: FloatArray,
        base: FxGl.Target,
        detailA: FxGl.Target,
        detailB: FxGl.Target,
        detailC: FxGl.Target,
        size: Int,
        amount: Float,
        soft: Boolean,
        tone: Retouch.Tone,
        beauty: Beauty,
        faces: List<*>,
    ) {
        // Half-resolution box targets; the h* targets are only created when the fallback path reads them
        val halfW = maxOf(2, w / 2)
        // maxOf(2, ...) keeps each side at least 2 even when w or h is below 4.
        val halfH = maxOf(2, h / 2)
        val b1 = pass.tgt("b1", halfW, halfH)
        val b2 = pass.tgt("b2", halfW, halfH)
        val h0 = lazy { pass.tgt("h0", halfW, halfH) }
        val h1 = lazy { pass.tgt("h1", halfW, halfH) }
        val h2 = lazy { pass.tgt("h2", halfW, halfH) }
        // When boxes is false, b1 and b2 are still allocated but not drawn here.
        if (boxes) {
            if (AiSpeed.rtMerged) {
                pass.pt("rt.boxes") {
                    rtBoxes(halfW, halfH, pass, b1, srcTex, b2, clipX, clipPad, clipY, clipW, clipLimit, clipH, w, h, gains)
                }
            } else {
                pass.pt("rt.boxes") {
                    rtBoxesFallback(
                        halfW, halfH, pass, srcTex, b1, b2, clipX, clipPad, clipY, clipW, clipLimit, clipH,
                        h0, gains, h1, h, w, h2,
                    )
                }
            }
        }
        val next = sourceNext(pass, outW, outH, base, srcTex.element)
        sourceScissor(clipX, clipPad, clipY, clipW, clipLimit, clipH, outW, outH)
        pass.pt("rt.detail") {
            rtDetail(
                pass, next, outW, outH, srcTex, boxes, b1, b2, detailA, detailB, detailC,
                gains, size, amount, soft, tone, beauty, faces,
            )
        }
        // srcTex is replaced only after rtDetail, so it still names the incoming texture while
        // rtDetail runs. Callers then see the retouched target.
        srcTex.element = next.tex
    }
}
