package com.rentaro.render.ai

import android.graphics.Bitmap
import android.opengl.GLES20
import com.rentaro.core.ai.Relight
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.jvm.internal.Ref

/** GPU passes of the relight pipeline; results are written into [out]. */
internal class AiPass(private val out: AiCompose) {

    private val gl = FxGl()

    private class BodyWork(
        val grid: ByteBuffer, val gridF: FloatBuffer, val gw: Int, val gh: Int,
        val region: Bitmap, val box: DoubleArray
    )

    private fun bodySkinPass(src: Int, aw: Int, ah: Int, work: BodyWork, smooth: Float, bright: Float,
                             face: FxGl.Target) {
        bodySkin(src, aw, ah, work, smooth, bright, face.tex)
    }

    private fun bodyGridPass(work: BodyWork, w: Int, h: Int) {
        bodyGrid(work, w, h)
    }

    // Renders the person alpha into "p0" and hands its texture back through [grown].
    private fun growPass(w: Int, h: Int, personTex: Int, grown: Ref.IntRef, radius: Float, refW: Int, refH: Int) {
        val p = tgt("p0", w, h, alpha = true)
        gl.pass(prog("grow", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uPerson; uniform vec2 uShort; uniform float uReach;
float m(highp vec2 uv) { uv = clamp(uv, 0.0, 1.0); return texture2D(uPerson, vec2(uv.x, 1.0 - uv.y)).a; }
void main() {
  float a = m(vUv);
  if (abs(uReach) > 1e-6) {
    for (int r = 1; r <= 2; r++) for (int i = 0; i < 12; i++) {
      float t = float(i) / 12.0 * 6.28318;
      vec2 off = vec2(cos(t), sin(t)) * uShort * abs(uReach) * float(r) / 2.0;
      float v = m(vUv + off);
      a = uReach > 0.0 ? max(a, v) : min(a, v);
    }
  }
  gl_FragColor = vec4(a);
}"""), p.fbo, w, h,
            listOf("uPerson" to personTex)) {
                // The radius is given in reference pixels and converted to UV per axis. A radius
                // of 12 with refW = 1200 is 0.01.
                GLES20.glUniform2f(it.u("uShort"), radius / refW, radius / refH)
                GLES20.glUniform1f(it.u("uReach"), 0f)
            }
        grown.element = p.tex
    }

    private fun sourcePass(w: Int, h: Int, person: Ref.IntRef, maskA: FxGl.Target, lights: List<Relight.LiveLight>,
                           srcW: Int, srcH: Int, lw: Int, lh: Int, maskC: FxGl.Target, pick: SourceFx.Pick) {
        val q0 = tgt("q0", w, h)
        val q1 = tgt("q1", w, h)
        val q2 = tgt("q2", w, h)
        // -1 marks a missing person texture. In that case maskA is bound to uPerson so the sampler
        // still has a texture, and uHasPerson = 0 makes the shader ignore it.
        val hasPerson = person.element != -1

        // Relief source: the person mask when available, combined with the green channel of mask A.
        gl.pass(prog("personH", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uPerson; uniform sampler2D uMaskA; uniform float uHasPerson;
void main() { gl_FragColor = vec4(max(uHasPerson > 0.5 ? texture2D(uPerson, vUv).r : 0.0, texture2D(uMaskA, vUv).g), 0.0, 0.0, 1.0); }"""), q0.fbo, w, h,
            listOf("uPerson" to (if (hasPerson) person.element else maskA.tex), "uMaskA" to maskA.tex)) {
                GLES20.glUniform1f(it.u("uHasPerson"), if (hasPerson) 1f else 0f)
            }
        // Separable 5-tap box blur, run twice in each direction; the result ends in q2.
        val boxSrc = """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
        gl.pass(prog("box", boxSrc), q1.fbo, w, h, listOf("uTex" to q0.tex)) {
            // Taps are spaced 3 texels apart, so each pass averages over 13 texels.
            GLES20.glUniform2f(it.u("uDir"), 0f, 3f / h) }
        gl.pass(prog("box", boxSrc), q2.fbo, w, h, listOf("uTex" to q1.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 3f / w, 0f) }
        gl.pass(prog("box", boxSrc), q1.fbo, w, h, listOf("uTex" to q2.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 0f, 3f / h) }
        gl.pass(prog("box", boxSrc), q2.fbo, w, h, listOf("uTex" to q1.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 3f / w, 0f) }

        // Up to 8 lights packed into the uniform arrays of the light-map shader.
        val nLit = minOf(8, lights.size)
        // Arrays are sized for all 8 shader slots (3, 3, 4 and 1 floats per light). Unused slots
        // stay zero, and the shader stops at uN.
        val lpos = FloatArray(24); val lcol = FloatArray(24)
        val lpar = FloatArray(32); val lspec = FloatArray(8)
        // Light x is scaled by the source aspect to match P.x = vUv.x · uAspect in the shader, so
        // distances are isotropic. At 1920x1080, x = 0.5 becomes 0.889.
        val sU = srcW.toFloat() / srcH
        lights.take(nLit).forEachIndexed { i, ll ->
            lpos[3 * i] = (ll.x * sU).toFloat(); lpos[3 * i + 1] = ll.y.toFloat()
            // The stored z is the light's height above the surface, at least 0.05. The rim
            // specular term fades to zero at z = 0.7, so distance ≥ about 0.54 removes it.
            lpos[3 * i + 2] = (ll.distance * 1.2 + 0.05).toFloat()
            lcol[3 * i] = ll.color[0].toFloat(); lcol[3 * i + 1] = ll.color[1].toFloat(); lcol[3 * i + 2] = ll.color[2].toFloat()
            lpar[4 * i] = if (ll.directional) 1f else 0f; lpar[4 * i + 1] = ll.obj
            lpar[4 * i + 2] = ll.intensity.toFloat(); lpar[4 * i + 3] = ll.radius.toFloat()
            lspec[i] = ll.highlights.toFloat()
        }
        val half = halfFloat()
        // The light shader divides its output by uScale, and out.lightScale carries the factor to
        // the consumer. On non-half targets a light value of 2.0 is stored as 0.5 and multiplied
        // back later.
        val specScale = if (half) 1f else 4f
        fun lightUniforms(prog: FxGl.Prog, which: Int) {
            GLES20.glUniform1f(prog.u("uAspect"), sU)
            GLES20.glUniform2f(prog.u("uHpx"), 1f / w, 1f / h)
            GLES20.glUniform1i(prog.u("uN"), nLit)
            GLES20.glUniform1f(prog.u("uWhich"), which.toFloat())
            GLES20.glUniform1f(prog.u("uScale"), specScale)
            GLES20.glUniform3fv(prog.u("uLpos"), 8, lpos, 0)
            GLES20.glUniform3fv(prog.u("uLcol"), 8, lcol, 0)
            GLES20.glUniform4fv(prog.u("uLpar"), 8, lpar, 0)
            GLES20.glUniform1fv(prog.u("uLspec"), 8, lspec, 0)
        }
        // The targets are lazy so they are only allocated when the two-target path is unavailable.
        val lightT by lazy { tgt(if (half) "lmH" else "lm", lw, lh, halfFloat = half) }
        val specT by lazy { tgt(if (half) "lsH" else "ls", lw, lh, halfFloat = half) }

        // Surface: 16-bit height packed into red/green, the mask into blue.
        val surf = tgt("surf", lw, lh, false)
        // Height = 0.6·relief + 0.35·C.g + 0.12·C.b peaks at 1.07, so dividing by 1.1 keeps it
        // below 1 before 16-bit quantisation. For example, h = 0.55 gives v = 32768, stored as red
        // 128/255 and green 0. The height() function in lightMapBody reverses this packing, so
        // both must change together.
        gl.pass(prog("surface", """
precision highp float;
varying vec2 vUv;

uniform sampler2D uPerson; uniform sampler2D uH; uniform sampler2D uMaskA; uniform sampler2D uMaskC; uniform float uHasPerson;
void main() {
  vec4 c = texture2D(uMaskC, vUv);
  float h = texture2D(uH, vUv).r * 0.6 + c.g * 0.35 + c.b * 0.12;
  float v = floor(clamp(h / 1.1, 0.0, 1.0) * 65535.0 + 0.5);
  float hi = floor(v / 256.0);
  float M = max(uHasPerson > 0.5 ? texture2D(uPerson, vUv).r : 0.0, texture2D(uMaskA, vUv).g);
  gl_FragColor = vec4(hi / 255.0, (v - hi * 256.0) / 255.0, M, 1.0);
}"""), surf.fbo, lw, lh,
            listOf("uPerson" to (if (hasPerson) person.element else maskA.tex), "uH" to q2.tex,
                "uMaskA" to maskA.tex, "uMaskC" to maskC.tex)) {
                GLES20.glUniform1f(it.u("uHasPerson"), if (hasPerson) 1f else 0f)
            }

        // When the result is non-null, first.first receives light and first.second receives
        // specular from a single pass.
        val mrt = twoTargets(lw, lh, half)
        if (mrt != null) {
            gl.pass(mrt.second, mrt.first.first.fbo, lw, lh, listOf("uSurf" to surf.tex)) { lightUniforms(it, 0) }
            out.light = mrt.first.first.tex
            out.spec = mrt.first.second.tex
        } else {
            // Without a two-target program, light and specular are rendered in separate passes.
            for ((which, target) in listOf(0 to lightT, 1 to specT)) {
                gl.pass(prog("lightMap", lightMapBody), target.fbo, lw, lh, listOf("uSurf" to surf.tex)) {
                    lightUniforms(it, which)
                }
            }
        }
        if (mrt == null) {
            out.light = lightT.tex
            out.spec = specT.tex
        }
        out.lightScale = specScale
        // Brightness is a percentage scaled by 0.8: -100 gives 0.2, +50 gives 1.4, and the 0.05
        // floor applies below about -118.75.
        out.albedo = maxOf(0.05f, 1f + (pick.rig?.brightness ?: 0f) / 100f * 0.8f)
        out.flags = out.flags or 0x200
    }

    companion object {
        /**
         * Attenuation is 1/(1+d²)², with d measured in units of 0.05 + radius·0.55. With radius 1,
         * a light 0.6 away gives d = 1 and att = 0.25. Directional lights skip attenuation. par.y
         * selects the mask weight: 0 for the masked area, 1 for its complement, and anything else
         * for both.
         */
        private const val lightMapBody = """
precision highp float;
varying vec2 vUv;

uniform sampler2D uSurf;
uniform float uAspect; uniform vec2 uHpx; uniform int uN; uniform float uWhich; uniform float uScale;
uniform vec3 uLpos[8]; uniform vec3 uLcol[8]; uniform vec4 uLpar[8]; uniform float uLspec[8];
float height(vec2 uv) { vec4 s = texture2D(uSurf, uv); return (s.r * 255.0 * 256.0 + s.g * 255.0) / 65535.0 * 1.1; }
void main() {
  float M = texture2D(uSurf, vUv).b;
  float hx = (height(vUv + vec2(uHpx.x, 0.0)) - height(vUv - vec2(uHpx.x, 0.0))) / (2.0 * uHpx.x * uAspect);
  float hy = (height(vUv - vec2(0.0, uHpx.y)) - height(vUv + vec2(0.0, uHpx.y))) / (2.0 * uHpx.y);
  vec3 Np = normalize(vec3(-hx * 0.06, -hy * 0.06, 1.0));
  vec3 N = normalize(mix(vec3(0.0, 0.0, 1.0), Np, M));
  vec3 P = vec3(vUv.x * uAspect, 1.0 - vUv.y, height(vUv) * 0.15 * M);
  vec3 light = vec3(0.0); vec3 spec = vec3(0.0);
  bool doL = true; bool doS = true;
#ifndef MRT
  doL = uWhich < 0.5; doS = !doL;
#endif
  for (int i = 0; i < 8; i++) {
    if (i >= uN) break;
    vec4 par = uLpar[i];
    vec3 lp = uLpos[i];
    vec3 L; float att = 1.0;
    if (par.x > 0.5) L = normalize(vec3(lp.xy - vec2(0.5 * uAspect, 0.5), lp.z));
    else {
      L = normalize(lp - P);
      float d = length(lp.xy - P.xy) / (0.05 + par.w * 0.55);
      att = 1.0 / ((1.0 + d * d) * (1.0 + d * d));
    }
    float w = par.y < 0.5 ? M : par.y < 1.5 ? 1.0 - M : 1.0;
    if (doL) {
      float diff = max(dot(N, L), 0.0);
      light += uLcol[i] * par.z * 2.0 * diff * att * w;
    }
    if (doS) {
      vec3 Hh = normalize(L + vec3(0.0, 0.0, 1.0));
      spec += uLcol[i] * pow(max(dot(N, Hh), 0.0), 48.0) * uLspec[i] * par.z * att * M * 0.35 * w;
      vec2 sideN = N.xy / max(length(N.xy), 1e-4);
      vec2 toL = lp.xy - P.xy; toL /= max(length(toL), 1e-4);
      float edge = clamp((1.0 - N.z) * 6.0, 0.0, 1.0);
      float low = clamp(1.0 - lp.z / 0.7, 0.0, 1.0);
      spec += uLcol[i] * edge * max(dot(sideN, toL), 0.0) * low * (0.3 + uLspec[i]) * par.z * att * M * w * 1.4;
    }
  }
#ifdef MRT
  oLight = vec4(light / uScale, 1.0);
  oSpec = vec4(spec / uScale, 1.0);
#else
  gl_FragColor = vec4((uWhich < 0.5 ? light : spec) / uScale, 1.0);
#endif
}"""
    }
}
