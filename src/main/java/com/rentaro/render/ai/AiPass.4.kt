package com.rentaro.render.ai

import android.opengl.GLES20
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max

class AiPass {
    private var gridTex = 0
    private val gl = FxGl()

    private fun sourceLambda0(beauty: Beauty, it: Faces.Face): Map<String, Float> {
        return Retouch.shape(beauty, it.id)
    }

    /** Values of one shape key for the first 5 entries, missing → 0. */
    private fun sourceArr(list: List<Map<String, Float>>, g: String): FloatArray =
        FloatArray(5) { list.getOrNull(it)?.get(g) ?: 0f }

    private fun sourceLambda6(pass: AiPass, pick: SourceFx.Pick): Int = pass.personAt(pick.srcMs)

    private fun sourceLambda7(
        pass: AiPass,
        list: List<Faces.Face>,
        target: FxGl.Target,
        target1: FxGl.Target,
        target2: FxGl.Target,
        srcW: Int,
        srcH: Int,
        hasMakeup: Boolean,
        hasLive: Boolean,
        triBright: Pair<FxGl.Prog, FxGl.Prog>?
    ) {
        pass.drawMasks(list, target, target1, target2, srcW, srcH, (AiSpeed.diag and 2) == 0, hasMakeup, hasLive, triBright?.second)
    }

    /** Scissor to the box [x0,x1]×[y0,y1] (top-left source coords) scaled to the target
     *  size and padded by [pad], in bottom-left GL coords. */
    private inline fun sourceScissor(
        x0: Ref.DoubleRef,
        srcW: Int,
        x1: Ref.DoubleRef,
        y0: Ref.DoubleRef,
        srcH: Int,
        y1: Ref.DoubleRef,
        dstW: Int,
        dstH: Int,
        pad: Int = 0
    ) {
        // Left and right round outward (floor, then ceil) before padding, then clamp to the
        // target. Example: x0=100, x1=300, srcW=1920, dstW=960, pad=64 gives l=max(0, 50-64)=0 and
        // r=150+64=214.
        val l = ((x0.element * dstW / srcW).toInt() - pad).coerceAtLeast(0)
        val r = (ceil(x1.element * dstW / srcW).toInt() + pad).coerceAtMost(dstW)
        val b = (dstH - ceil(y0.element * dstH / srcH).toInt() - pad).coerceAtLeast(0)
        val t = (dstH - (y1.element * dstH / srcH).toInt() + pad).coerceAtMost(dstH)
        // The scissor test stays enabled after return, so every later pass is clipped to this box
        // until the test is disabled.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        // Diagnostic bit 0x40: scissor to a single pixel.
        if (AiSpeed.diag and 0x40 != 0) GLES20.glScissor(0, 0, 1, 1)
        else GLES20.glScissor(l, b, max(0, r - l), max(0, t - b))
    }

    private fun unscissor() = GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

    /** Base pass: warps the source through the deform grid while downsampling it, or only
     *  downsamples when the list is empty. */
    private fun sourceLambda8(
        pass: AiPass,
        srcW: Int,
        srcH: Int,
        list: List<Any>,
        target: FxGl.Target,
        srcTex: Int,
        x0: Ref.DoubleRef,
        srcW1: Int,
        x1: Ref.DoubleRef,
        y0: Ref.DoubleRef,
        srcH1: Int,
        y1: Ref.DoubleRef,
        hw: Ref.IntRef,
        hh: Ref.IntRef,
        sp: Ref.FloatRef,
        px: FloatArray
    ) {
        pass.pt("rt.base") {
            sourceScissor(x0, srcW1, x1, y0, srcH1, y1, srcW, srcH, pad = 64)
            if (list.isNotEmpty()) {
                // Grid texels hold two 16-bit offsets, high byte in r/b and low byte in g/a, read
                // as value/128 - 256 source pixels. Bytes (128,0) give 0, so offsets run from -256
                // to just under +256 in 1/128 px steps. The grid coordinate is clamped to uGsize -
                // 1.001 so the +1 neighbours stay inside the grid.
                val p = pass.prog(
                    "warpDown",
                    """
precision highp float;
varying vec2 vUv;

uniform sampler2D uSrc; uniform sampler2D uGrid; uniform vec2 uSize; uniform vec2 uGsize; uniform float uSp; uniform vec2 uPx;
vec2 off(vec2 ij) {
  vec4 t = texture2D(uGrid, (ij + 0.5) / uGsize);
  return vec2(t.r * 255.0 * 256.0 + t.g * 255.0, t.b * 255.0 * 256.0 + t.a * 255.0) / 128.0 - 256.0;
}
void main() {
  vec2 p0 = vec2(vUv.x, 1.0 - vUv.y) * uSize;
  vec2 g = clamp(p0 / uSp, vec2(0.0), uGsize - 1.001);
  vec2 i0 = floor(g); vec2 f = g - i0;
  vec2 d = mix(mix(off(i0), off(i0 + vec2(1.0, 0.0)), f.x), mix(off(i0 + vec2(0.0, 1.0)), off(i0 + vec2(1.0, 1.0)), f.x), f.y);
  vec2 q = p0 + d;
  vec2 t = vec2(q.x / uSize.x, 1.0 - q.y / uSize.y);
  vec2 e = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uSrc, t + vec2(-e.x, -e.y)) + texture2D(uSrc, t + vec2(e.x, -e.y)) + texture2D(uSrc, t + vec2(-e.x, e.y)) + texture2D(uSrc, t + vec2(e.x, e.y)));
}"""
                )
                // Here srcW and srcH are the target size, while uSize gets srcW1 and srcH1, the
                // source size the grid offsets are measured in.
                pass.gl.pass(p, target.fbo, srcW, srcH, listOf("uSrc" to srcTex, "uGrid" to pass.gridTex)) {
                    GLES20.glUniform2f(it.u("uSize"), srcW1.toFloat(), srcH1.toFloat())
                    GLES20.glUniform2f(it.u("uGsize"), hw.element.toFloat(), hh.element.toFloat())
                    GLES20.glUniform1f(it.u("uSp"), sp.element)
                    GLES20.glUniform2f(it.u("uPx"), px[0], px[1])
                }
            } else {
                val p = pass.prog(
                    "down",
                    """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""
                )
                pass.gl.pass(p, target.fbo, srcW, srcH, listOf("uTex" to srcTex)) { GLES20.glUniform2f(it.u("uPx"), px[0], px[1]) }
            }
        }
    }

    /** First of the shared targets f0..f2 whose texture is neither [target]'s nor in [iss]. */
    private fun sourceNext(
        pass: AiPass,
        mw: Int,
        mh: Int,
        target: FxGl.Target,
        vararg iss: Int
    ): FxGl.Target {
        // Only three candidates exist, so a target plus excluded textures that together cover f0,
        // f1 and f2 leave none and throw.
        for (k in 0..2) {
            val x = pass.tgt("f$k", mw, mh)
            if (x.tex !in iss && x.tex != target.tex) return x
        }
        error("no free target")
    }

    /** Retouch chain: edge-aware blur, spot, rings and smoothing; the result's texture
     *  becomes the new [srcTex]. */
    private fun sourceLambda9(
        srcW: Int,
        srcH: Int,
        pass: AiPass,
        srcTex: Ref.IntRef,
        w: Int,
        h: Int,
        x0: Ref.DoubleRef,
        srcW1: Int,
        x1: Ref.DoubleRef,
        y0: Ref.DoubleRef,
        srcH1: Int,
        y1: Ref.DoubleRef,
        px: FloatArray,
        maskTarget: FxGl.Target,
        srcTarget: FxGl.Target,
        refTarget: FxGl.Target,
        smoothArgs: FloatArray
    ) {
        // With merged and half mode on, the edge passes run at half size and the rings at quarter
        // size: srcW=1080 gives hw=540 and dw=270, otherwise 1080 and 540. Each side is kept at 2
        // or more.
        val r = AiSpeed.rtMerged && AiSpeed.rtHalf
        val hw = if (r) max(2, srcW / 2) else srcW
        val hh = if (r) max(2, srcH / 2) else srcH
        // Lazy so l0 and l1 are only requested when the approximate path is off.
        val l = lazy { pass.tgt("l0", hw, hh) }
        val t2 = pass.tgt("t1", hw, hh)
        val t3 = pass.tgt("t2", hw, hh)
        val dw = max(2, if (r) srcW / 4 else srcW / 2)
        val dh = max(2, if (r) srcH / 4 else srcH / 2)
        val b1 = lazy { pass.tgt("l1", dw, dh) }
        val b2 = pass.tgt("b3", dw, dh)
        val b3 = pass.tgt("b4", dw, dh)
        // The pad is halved along with the half-size targets so it covers the same source area.
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, hw, hh, pad = if (r) 12 else 24)
        val approx = AiSpeed.rtMerged && AiSpeed.rtApprox
        // In approximate mode the edge passes read the full-size source instead of the downsampled
        // l0.
        val lumTex = if (approx) srcTex.element else {
            val tex = sourceLambda9_1(l).tex
            pass.pt("rt.l0") { sourceLambda9_4(pass, hw, hh, srcTex, l, px, r) }
            tex
        }
        pass.pt("rt.edgeH") { sourceLambda9_5(pass, t2, hw, hh, lumTex, maskTarget, srcW) }
        pass.pt("rt.edgeV") { sourceLambda9_6(pass, t3, hw, hh, t2, lumTex, maskTarget, srcH) }
        // back must differ from srcTarget and from the texture being read, because a pass must not
        // sample the texture it renders into.
        val back = sourceNext(pass, w, h, srcTarget, srcTex.element)
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, w, h)
        pass.pt("rt.spot") { sourceLambda9_7(pass, back, w, h, srcTex, t3, maskTarget) }
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, dw, dh, pad = if (r) 7 else 14)
        if (!approx) {
            pass.pt("rt.l1") { sourceLambda9_8(pass, dw, dh, back, b1, px, r) }
        }
        pass.pt("rt.ring1") { sourceLambda9_9(pass, b2, dw, dh, approx, back, b1, srcW) }
        pass.pt("rt.ring2") { sourceLambda9_10(pass, b3, dw, dh, b2, srcW) }
        // back is excluded too because the smooth pass reads it.
        val smoothTarget = sourceNext(pass, w, h, srcTarget, srcTex.element, back.tex)
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, w, h)
        pass.pt("rt.smooth") {
            sourceLambda9_11(
                pass,
                smoothTarget,
                w,
                h,
                srcTex,
                back,
                b2,
                b3,
                t3,
                maskTarget,
                refTarget,
                smoothArgs
            )
        }
        // Later stages pick up the smoothed result through srcTex.
        srcTex.element = smoothTarget.tex
    }

    private fun sourceLambda9_1(l: Lazy<FxGl.Target>): FxGl.Target {
        return l.value
    }

    private fun sourceLambda9_3(l: Lazy<FxGl.Target>): FxGl.Target {
        return l.value
    }

    private fun sourceLambda9_4(
        pass: AiPass,
        hw: Int,
        hh: Int,
        srcTex: Ref.IntRef,
        l: Lazy<FxGl.Target>,
        off: FloatArray,
        r: Boolean
    ) {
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
            sourceLambda9_1(l).fbo, hw, hh, listOf("uTex" to srcTex.element)
        ) { GLES20.glUniform2f(it.u("uPx"), off[0] * (if (r) 2 else 1), off[1] * (if (r) 2 else 1)) }
    }

    private fun sourceLambda9_5(
        pass: AiPass,
        t2: FxGl.Target,
        w: Int,
        h: Int,
        srcTex: Int,
        t3: FxGl.Target,
        srcW: Int
    ) {
        // Edge weights total 1.0 (0.18 + 2×(0.15+0.12+0.09+0.05)). A neighbour's weight falls to 0
        // once its colour distance reaches about 0.19 (1/5.2486), and the blur fades out when the
        // remaining weight drops below 0.4. uDir steps 2.5 texels of srcW horizontally, so taps
        // reach ±10 texels. uTex and uOrig both read srcTex and uVar is 0, so alpha is always 1.
        pass.gl.pass(
            pass.prog(
                "edge",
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
}"""
            ),
            t2.fbo, w, h, listOf("uTex" to srcTex, "uOrig" to srcTex, "uMaskA" to t3.tex)
        ) { GLES20.glUniform2f(it.u("uDir"), 2.5f / srcW, 0f); GLES20.glUniform1f(it.u("uVar"), 0f) }
    }

}
