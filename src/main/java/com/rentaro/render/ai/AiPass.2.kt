package com.rentaro.render.ai

import android.opengl.GLES20
import com.rentaro.core.ai.ClipFixes
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * GL passes that prepare AI-generated plates for [AiCompose].
 */
class AiPass(private val out: AiCompose) {
    private val gl = FxGl()

    // Builds the key map: a dark-key alpha pass, then a feathered 8-direction
    // smoothing pass clamped to the local min/max. Runs at half size when the
    // reach is at least 3 pixels.
    private fun keyMap(
        srcTex: Int,
        baseWPx: Int,
        baseHPx: Int,
        params: com.rentaro.core.ai.ClipFixes.KeyParams,
        planeUvSz: FloatArray,
    ) {
        var kw = baseWPx
        var kh = baseHPx
        // The reach in pixels is the UV reach times the target size. For example, rx 0.01 with
        // plane UV width 1 at 400 px is 4 px, so the pass runs at 200 px.
        if (maxOf(params.rx * planeUvSz[0] * kw, params.ry * planeUvSz[1] * kh) >= 3.0) {
            // The floor of 2 keeps tiny inputs from reaching zero; a width of 3 would halve to 1.
            kw = max(2, kw / 2)
            kh = max(2, kh / 2)
        }
        val alphaT = tgt("keyA", kw, kh, withDepth = true)
        gl.pass(
            prog(
                "keyAlpha",
                "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uTex; uniform vec4 uKey; uniform vec3 uKeyCo;\nvoid main() {\n  vec3 c = texture2D(uTex, vUv).rgb;\n  float a = clamp(dot(c, uKeyCo) + 1.0, 0.0, 1.0);\n  if (uKey.z > 0.5) a = max(a, clamp(-10.0 * max(c.r, max(c.g, c.b)) + uKey.y * 10.0, 0.0, 1.0));\n  gl_FragColor = vec4(clamp(a * 1.25 - 0.25, 0.0, 1.0));\n}",
            ),
            alphaT.fbo, kw, kh, listOf("uTex" to srcTex),
        ) {
            val k = it.u("uKey")
            // z turns on the dark-floor term only when shadow exceeds 0.001; y is its threshold.
            GLES20.glUniform4f(
                k, 1f, params.shadowThr.toFloat(), if (params.shadow > 0.001) 1f else 0f,
                params.edge.toFloat(),
            )
            val co = it.u("uKeyCo")
            GLES20.glUniform3f(co, params.co[0].toFloat(), params.co[1].toFloat(), params.co[2].toFloat())
        }
        val mapT = tgt("key", kw, kh, withDepth = true)
        gl.pass(
            prog(
                "keyMap",
                "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uA; uniform vec4 uKeyFeather; uniform vec2 uKeyReach;\nvec2 dir(int i) {\n  if (i == 0) return vec2(1.0, 0.0); if (i == 1) return vec2(0.70710678, 0.70710678); if (i == 2) return vec2(0.0, 1.0);\n  if (i == 3) return vec2(-0.70710678, 0.70710678); if (i == 4) return vec2(-1.0, 0.0); if (i == 5) return vec2(-0.70710678, -0.70710678);\n  if (i == 6) return vec2(0.0, -1.0); return vec2(0.70710678, -0.70710678);\n}\nvoid main() {\n  float a1 = texture2D(uA, vUv).r;\n  float s = a1; float ws = 1.0; float lo = a1; float hi = a1;\n  for (int i = 0; i < 8; i++) {\n    vec2 d = dir(i) * uKeyReach;\n    float v1 = texture2D(uA, vUv + d * 0.5).r;\n    float v2 = texture2D(uA, vUv + d).r;\n    s += v1 * 0.60653066 + v2 * 0.13533528; ws += 0.60653066 + 0.13533528;\n    lo = min(lo, min(v1, v2)); hi = max(hi, max(v1, v2));\n  }\n  float m = s / ws;\n  float cc = clamp(uKeyFeather.y * m + uKeyFeather.x - uKeyFeather.x * uKeyFeather.y, 0.0, 1.0);\n  gl_FragColor = vec4(min(max(cc, lo), hi));\n}",
            ),
            mapT.fbo, kw, kh, listOf("uA" to alphaT.tex),
        ) {
            val f = it.u("uKeyFeather")
            // The shader computes featherT + featherSlope * (mean - featherT), so a mean equal to
            // featherT passes through unchanged.
            GLES20.glUniform4f(
                f, params.featherT.toFloat(), params.featherSlope.toFloat(),
                params.featherMix.toFloat(), 0f,
            )
            val r = it.u("uKeyReach")
            // The reach is sent in UV units, so the same sample offsets work at full or half size.
            GLES20.glUniform2f(
                r, (params.rx * planeUvSz[0]).toFloat(), (params.ry * planeUvSz[1]).toFloat(),
            )
        }
        out.keyMap = mapT.tex
        // Set bit 0x10 only after keyMap holds the finished map texture.
        out.flags = out.flags or 0x10
    }

    /** Scales a source size by mediaMul / mediaDiv, at least 2 pixels per side. */
    private fun sourceSz(srcW: Int, mediaDiv: Double, srcH: Int, mediaMul: Double): Pair<Int, Int> {
        // For example, 1920 / 2 * 1.0 gives 960.
        val srcWPx = max(2, (srcW / mediaDiv * mediaMul).roundToInt())
        val srcHPx = max(2, (srcH / mediaDiv * mediaMul).roundToInt())
        return srcWPx to srcHPx
    }

}
