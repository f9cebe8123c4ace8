/*
 * Gathers each AI stage into one bit of a mask, a GLSL macro name and a block of shader source
 * guarded by that macro, along with the textures and values the stages read. A caller builds a
 * fragment shader from extensions(mask), then defines(mask), then GLSL, so only the enabled blocks
 * compile. The GLSL reads uCrop and calls tex(), so both must be declared ahead of it. Once the
 * program is linked, bindSamplers and bindUniforms upload the shared fields for the same mask, so
 * only uniforms the compiled source declares are set. Callers fill the fields before binding, and
 * texture ids start at -1.
 */
package com.rentaro.render.ai

import android.opengl.GLES20
import androidx.media3.common.util.GlProgram

/**
 * The pass's AI pieces: the stages' macro names, GLSL and uniforms in one place, as #ifdef pieces the mask decides.
 */
class AiCompose {
    // The mask's bits
    companion object {
        /**
         * Each bit is a distinct power of two, so stages combine with or. For example, WARP or FX
         * is 64 + 128 = 192.
         */
        const val STAGES = 1 shl 0
        const val DENOISE = 1 shl 1
        const val FLICK = 1 shl 2
        const val KEY = 1 shl 3
        const val KEYMAP = 1 shl 4
        const val BOX = 1 shl 5
        const val WARP = 1 shl 6
        const val FX = 1 shl 7
        const val CLEAR = 1 shl 8
        const val LIGHT = 1 shl 9
        const val CUT = 1 shl 10
        const val MAKEUP = 1 shl 11
        const val BODY = 1 shl 12
        const val BODYSKIN = 1 shl 13

        /**
         * This list sets the order of the #define lines. A bit that is not listed emits nothing.
         */
        private val NAMES = listOf(
            STAGES to "AI_STAGES", DENOISE to "AI_DENOISE", FLICK to "AI_FLICK", KEY to "AI_KEY",
            KEYMAP to "AI_KEYMAP",
            BOX to "AI_BOX", WARP to "AI_WARP", FX to "AI_FX", CLEAR to "AI_CLEAR",
            LIGHT to "AI_LIGHT", CUT to "AI_CUT", MAKEUP to "AI_MAKEUP", BODY to "AI_BODY",
            BODYSKIN to "AI_BODYSKIN"
        )

        /**
         * For a mask of 192 this returns "#define AI_WARP 1\n#define AI_FX 1\n", and for 0 it
         * returns an empty string.
         */
        fun defines(mask: Int) = NAMES.filter { mask and it.first != 0 }.joinToString("") { "#define ${it.second} 1\n" }

        // External (OES) samplers live in their own extension, the makeup layers arrive that way
        fun extensions(mask: Int): String =
            if (mask and MAKEUP != 0) "#extension GL_OES_EGL_image_external : require\n" else ""

        /** One fragment per stage, each enabled by its #define. */
        const val GLSL = """
#ifdef AI_WARP
uniform sampler2D uAiGrid;
uniform vec4 uAiWarp;
uniform vec4 uAiWarpBox;
uniform vec2 uAiSrc;
vec2 aiOff(vec2 ij) {
  vec4 t = texture2D(uAiGrid, (ij + 0.5) / uAiWarp.xy);
  return vec2(t.r * 255.0 * 256.0 + t.g * 255.0, t.b * 255.0 * 256.0 + t.a * 255.0) / 128.0 - 256.0;
}
// Retouch's reshape: where this point of the picture is read from (the offsets grid, in the source's px, rows down)
vec2 aiWarp(vec2 suv) {
  vec2 sc = vec2(1.0 - uCrop.x - uCrop.z, 1.0 - uCrop.y - uCrop.w);
  vec2 p0 = (uCrop.xy + suv * sc) * uAiSrc;
  if (p0.x < uAiWarpBox.x || p0.y < uAiWarpBox.y || p0.x > uAiWarpBox.z || p0.y > uAiWarpBox.w) return suv;
  vec2 g = clamp(p0 / uAiWarp.z, vec2(0.0), uAiWarp.xy - 1.001);
  vec2 i0 = floor(g); vec2 f = g - i0;
  vec2 d = mix(mix(aiOff(i0), aiOff(i0 + vec2(1.0, 0.0)), f.x), mix(aiOff(i0 + vec2(0.0, 1.0)), aiOff(i0 + vec2(1.0, 1.0)), f.x), f.y);
  return ((p0 + d) / uAiSrc - uCrop.xy) / sc;
}
#endif
#ifdef AI_FX
uniform sampler2D uAiFx;
uniform sampler2D uAiS0;
uniform vec4 uAiFxBox;
// Retouch in the faces' region: its result at the working size, with the finer detail of the picture itself put back
// as far as the retouch kept detail there (its alpha)
vec3 aiFx(vec3 c, vec2 tc, out float keep) {
  keep = 1.0;
  if (tc.x < uAiFxBox.x || tc.y < uAiFxBox.y || tc.x > uAiFxBox.z || tc.y > uAiFxBox.w) return c;
  vec4 r = texture2D(uAiFx, tc);
  vec3 s0 = texture2D(uAiS0, tc).rgb;
  keep = r.a;
  return clamp(r.rgb + r.a * (c - s0), 0.0, 1.0);
}
#endif
#if defined(AI_CLEAR) || defined(AI_BODYSKIN)
uniform sampler2D uAiSkin;
#endif
#ifdef AI_CLEAR
uniform vec3 uAiClear;
uniform vec4 uAiSkinBox;
// Clear: a high-pass on green (its 3x3 ring as four filtered taps on the diagonals, the same spread), compressed,
// less on the face's skin, none of the detail the retouch smoothed away
vec3 aiClear(vec3 c, float g0, vec2 suv, vec2 tc, float keep) {
  vec2 d = uAiClear.yz;
  float m = 0.04 * g0 + 0.24 * (tex(suv + d).g + tex(suv - d).g + tex(suv + vec2(d.x, -d.y)).g + tex(suv + vec2(-d.x, d.y)).g);
  float g = (g0 - m) * keep;
  float grad = 2.5 * log(1.0 + 85.0 * abs(g)) / 85.0 * sign(g);
  float gao = abs(g) > 2.5 / 255.0 ? 1.0 : 0.3;
  vec3 sharp = clamp(c + 1.35 * gao * grad, 0.0, 1.0);
  float skin = (tc.x < uAiSkinBox.x || tc.y < uAiSkinBox.y || tc.x > uAiSkinBox.z || tc.y > uAiSkinBox.w) ? 0.0 : texture2D(uAiSkin, tc).g;
  return mix(c, sharp, uAiClear.x * (1.0 - 0.4 * skin));
}
#endif
#ifdef AI_LIGHT
uniform sampler2D uAiLight;
uniform sampler2D uAiSpec;
uniform vec2 uAiLightK;
// Relight: the light and the highlights worked out at the masks' size (AiPass), on this pixel's colour
mediump vec3 aiLight(mediump vec3 src, vec2 tc) {
  mediump vec3 light = texture2D(uAiLight, tc).rgb * uAiLightK.x;
  mediump vec3 spec = texture2D(uAiSpec, tc).rgb * uAiLightK.x;
  mediump vec3 base = clamp(src * uAiLightK.y, 0.0, 1.0);
  mediump vec3 added = src * light + spec;
  mediump vec3 room = 1.0 - base;
  return clamp(base + added * room / (room + added + 1e-4), 0.0, 1.0);
}
#endif
#ifdef AI_BODY
uniform sampler2D uAiBody;
uniform vec4 uAiBodyG;
uniform float uAiBodyHalf;
vec2 aiBodyOff(vec2 ij) {
  vec4 t = texture2D(uAiBody, (ij + 0.5) / uAiBodyG.xy);
  return vec2(t.r * 255.0 * 256.0 + t.g * 255.0, t.b * 255.0 * 256.0 + t.a * 255.0) / 32.0 - 1024.0;
}
// aivideo2: Body's shape (the site's BODY pass, last of its processing): where this point of the picture reads the
// processed picture, the grid's points over the whole source frame (px, rows down), bilinear between them
vec2 aiBody(vec2 suv) {
  vec2 sc = vec2(1.0 - uCrop.x - uCrop.z, 1.0 - uCrop.y - uCrop.w);
  vec2 f0 = uCrop.xy + suv * sc;
  // (the site's form: the move in fractions of the frame, one bilinear read by the GPU)
  if (uAiBodyHalf > 0.5) return ((f0 + texture2D(uAiBody, (f0 * (uAiBodyG.xy - 1.0) + 0.5) / uAiBodyG.xy).rg) - uCrop.xy) / sc;
  vec2 p0 = f0 * uAiBodyG.zw;
  vec2 g = clamp(p0 / uAiBodyG.zw * (uAiBodyG.xy - 1.0), vec2(0.0), uAiBodyG.xy - 1.001);
  vec2 i0 = floor(g); vec2 f = g - i0;
  vec2 d = mix(mix(aiBodyOff(i0), aiBodyOff(i0 + vec2(1.0, 0.0)), f.x), mix(aiBodyOff(i0 + vec2(0.0, 1.0)), aiBodyOff(i0 + vec2(1.0, 1.0)), f.x), f.y);
  return ((p0 + d) / uAiBodyG.zw - uCrop.xy) / sc;
}
#endif
#ifdef AI_BODYSKIN
uniform sampler2D uAiBodySkin;
uniform vec2 uAiBodySk;
uniform vec4 uAiBodySkBox;
// aivideo2: Body skin (the site's BODY_SKIN): Smooth toward the soft copy where the edges allow, Brighten lifts, on the
// skin's own colours inside the body's region, the face's own skin left to the face's items
vec3 aiBodySkin(vec3 c, vec2 tc) {
  // (outside the box the region paints nothing: nothing to do)
  if (tc.x < uAiBodySkBox.x || tc.y < uAiBodySkBox.y || tc.x > uAiBodySkBox.z || tc.y > uAiBodySkBox.w) return c;
  vec4 bb = texture2D(uAiBodySkin, tc);
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float dd = q.x - min(q.w, q.y);
  vec3 h = vec3(abs(q.z + (q.w - q.y) / (6.0 * dd + 1e-10)), dd / (q.x + 1e-10), q.x);
  float skin = (1.0 - smoothstep(0.08, 0.12, h.x) * smoothstep(0.91, 0.87, h.x)) * smoothstep(0.26, 0.34, h.z) * smoothstep(0.06, 0.14, h.y);
  float m = bb.a * skin * (1.0 - texture2D(uAiSkin, tc).g);
  float keep = 1.0 - smoothstep(0.04, 0.14, length(c - bb.rgb));
  c = mix(c, bb.rgb, uAiBodySk.x * 0.85 * m * keep);
  c += (1.0 - c) * c * (0.55 * uAiBodySk.y * m);
  return clamp(c, 0.0, 1.0);
}
#endif
#ifdef AI_MAKEUP
uniform samplerExternalOES uAiMk;
uniform mat4 uAiMkM;
uniform vec4 uAiMkBox;
uniform vec4 uAiMkCell[5];
uniform vec2 uAiMkBuf;
uniform vec4 uAiMkUse;
uniform float uAiMkTone;
// a cell's colour at q (the faces' box, 0..1, rows down), un-premultiplied (the site's layers are uploaded straight)
vec4 aiMkAt(vec4 cell, vec2 q) {
  vec2 p = cell.xy + clamp(q * cell.zw, vec2(0.5), cell.zw - 0.5);
  vec4 v = texture2D(uAiMk, (uAiMkM * vec4(p.x / uAiMkBuf.x, 1.0 - p.y / uAiMkBuf.y, 0.0, 1.0)).xy);
  return v.a > 0.0 ? vec4(v.rgb / v.a, v.a) : vec4(0.0);
}
float aiMkLum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }
vec3 aiMkClip(vec3 c) {
  float l = aiMkLum(c);
  float n = min(min(c.r, c.g), c.b);
  float x = max(max(c.r, c.g), c.b);
  if (n < 0.0) c = l + (c - l) * l / max(l - n, 1e-4);
  if (x > 1.0) c = l + (c - l) * (1.0 - l) / max(x - l, 1e-4);
  return c;
}
vec3 aiMkSetLum(vec3 c, float l) { return aiMkClip(c + (l - aiMkLum(c))); }
float aiMkSoft(float b, float s) {
  float d = b < 0.25 ? ((16.0 * b - 12.0) * b + 4.0) * b : sqrt(b);
  return s < 0.5 ? b - (1.0 - 2.0 * s) * b * (1.0 - b) : b + (2.0 * s - 1.0) * (d - b);
}
// aivideo2: Makeup (the site's MAKEUP pass), in its order of blends: contour (soft light), the multiplied parts, eye
// colour, the coloured lipsticks, the screened sheen and catch lights, the highlights (colour dodge in a warm white)
vec3 aiMakeup(vec3 c, vec2 tc) {
  if (tc.x < uAiMkBox.x || tc.y < uAiMkBox.y || tc.x > uAiMkBox.z || tc.y > uAiMkBox.w) return c;
  vec2 q = vec2((tc.x - uAiMkBox.x) / (uAiMkBox.z - uAiMkBox.x), (uAiMkBox.w - tc.y) / (uAiMkBox.w - uAiMkBox.y));
  vec3 tone = vec3(0.0);
  if (uAiMkTone > 0.5) {
    vec4 tv = aiMkAt(uAiMkCell[4], q);
    tone = tv.rgb * tv.a;
    float g = 0.5 + 0.45 * (tone.g - tone.r);
    c = vec3(aiMkSoft(c.r, g), aiMkSoft(c.g, g), aiMkSoft(c.b, g));
  }
  if (uAiMkUse.x > 0.5) { vec4 m = aiMkAt(uAiMkCell[0], q); c = mix(c, c * m.rgb, m.a); }
  if (uAiMkUse.w > 0.5) { vec4 n = aiMkAt(uAiMkCell[1], q); c = mix(c, aiMkSetLum(n.rgb, mix(aiMkLum(c), aiMkLum(n.rgb), 0.45)), n.a); }
  if (uAiMkUse.y > 0.5) { vec4 k = aiMkAt(uAiMkCell[2], q); c = mix(c, aiMkSetLum(k.rgb, aiMkLum(c)), k.a); }
  if (uAiMkUse.z > 0.5) { vec4 sc = aiMkAt(uAiMkCell[3], q); c = mix(c, 1.0 - (1.0 - c) * (1.0 - sc.rgb), sc.a); }
  if (uAiMkTone > 0.5) {
    vec3 hl = vec3(1.0, 0.867, 0.753) * tone.b * 0.35;
    c = min(vec3(1.0), c / max(vec3(1e-3), 1.0 - hl));
  }
  return clamp(c, 0.0, 1.0);
}
#endif
#ifdef AI_CUT
uniform sampler2D uAiCut;
uniform float uAiCutRev;
// Remove background: the person's alpha (or its reverse)
float aiCut(vec2 tc) { float k = texture2D(uAiCut, tc).r; return uAiCutRev > 0.5 ? 1.0 - k : k; }
#endif
"""
    }

    /** Which AI pieces are in play */
    var flags = 0

    // Warp
    var grid = -1
    /**
     * x and y are the grid's columns and rows, and z is the spacing of grid points in source px;
     * bindUniforms always sends 0 as the fourth value. The shader decodes each texel as two 16-bit
     * values, divides by 128 and subtracts 256, so a texel of (128,0,128,0) means no move and
     * offsets span about ±256 px in 1/128 px steps.
     */
    val warp = FloatArray(4)
    /**
     * Source-pixel bounds as minX, minY, maxX, maxY; points outside them keep their own
     * coordinate.
     */
    val warpBox = FloatArray(4)
    /**
     * Source width and height in px, used to turn crop-space coordinates into pixels and back.
     */
    val srcSize = FloatArray(2)

    // FX
    var fx = -1
    /**
     * Read at the same coordinate as fx; the result is fx.rgb + fx.a * (c - s0), so alpha 1
     * restores all of the picture's detail and alpha 0 leaves only the retouch.
     */
    var s0 = -1
    /**
     * Bounds in texture coordinates; outside them the colour passes through and keep stays 1.
     */
    val fxBox = FloatArray(4)

    // Clear
    var clear = 0f
    /**
     * The diagonal tap offset, divided per axis by sc at bind time, with sc floored at 1e-4;
     * clearD 0.002 with sc 0.5 becomes 0.004. The strength in clear goes in as the vector's x.
     */
    val clearD = FloatArray(2)
    /**
     * Shared by Clear and Body skin, whose green channel is the face-skin weight: Clear's strength
     * falls to 0.6 of its value at full skin, and Body skin leaves those pixels out.
     */
    var skin = -1
    /**
     * Only Clear tests this box; Body skin reads uAiSkin without it.
     */
    val skinBox = FloatArray(4)

    // Light
    var light = -1
    var spec = -1
    /**
     * Multiplies both the light and spec textures, while albedo scales the source colour first.
     * The mix keeps the result below 1: base 0.8 with 0.5 added gives 0.8 + 0.5*0.2/0.7 ≈ 0.943.
     */
    var lightScale = 1f
    var albedo = 1f

    // Cut
    var cut = -1
    /**
     * Sent as 1 or 0, and the shader tests it against 0.5.
     */
    var cutReverse = false

    // Makeup
    var keyMap = -1
    /**
     * keyMap has only a sampler, on unit 4, and no other values. mk is an external OES texture,
     * which is why MAKEUP also adds the extension directive.
     */
    var mk = -1
    /**
     * Sent with transpose false, so it is read as column-major. It maps buffer coordinates, with y
     * flipped, to the external texture's coordinates.
     */
    val mkM = FloatArray(16)
    /**
     * The faces' box in texture coordinates; inside it q runs from 0 to 1 with rows flipped, so
     * tc.y equal to mkBox.w gives q.y = 0.
     */
    val mkBox = FloatArray(4)
    /**
     * Five vec4 cells (x, y, width, height in buffer px), sent as uAiMkCell[5]. Reads are clamped
     * half a pixel inside each cell so neighbouring cells don't bleed in.
     */
    val mkCell = FloatArray(20)
    /**
     * Buffer width and height in px, dividing the cell positions into the 0..1 range.
     */
    val mkBuf = FloatArray(2)
    /**
     * Each entry counts as on above 0.5. Entry 0 enables cell 0, entry 1 cell 2, entry 2 cell 3,
     * entry 3 cell 1, and entry 4, sent as uAiMkTone, enables cell 4 and the final dodge.
     */
    val mkUse = FloatArray(5)

    // Body
    var body = -1
    /**
     * x and y are the grid's dimensions and z and w the frame's size in px. On the full path
     * offsets are decoded by dividing by 32 and subtracting 1024, giving about ±1024 px in 1/32 px
     * steps.
     */
    val bodyG = FloatArray(4)
    /**
     * rgb holds the soft copy and alpha the region. Smoothing is capped at 0.85 times bodySk[0]
     * and fades out as the colour differs from the copy by 0.04 to 0.14.
     */
    var bodySkin = -1
    val bodySk = FloatArray(2)
    val bodySkBox = FloatArray(4)
    /**
     * When true, the shader reads the offsets as fractions of the frame in one hardware-bilinear
     * read instead of four decoded texels.
     */
    var bodyHalf = false

    /** The pass's samplers, each piece on its own texture unit */
    fun bindSamplers(p: GlProgram, mask: Int) {
        // Units 4 to 14 are fixed, one per sampler name, so enabled stages never share a unit.
        // Each test uses the same bit that chose the #define, so a sampler is only set when its
        // uniform exists in the compiled program.
        if (mask and KEYMAP != 0) p.setSamplerTexIdUniform("uAiKeyMap", keyMap, 4)
        if (mask and WARP != 0) p.setSamplerTexIdUniform("uAiGrid", grid, 5)
        if (mask and FX != 0) {
            p.setSamplerTexIdUniform("uAiFx", fx, 6)
            p.setSamplerTexIdUniform("uAiS0", s0, 7)
        }
        // uAiSkin is declared when either AI_CLEAR or AI_BODYSKIN is defined, so it is bound once
        // for either bit.
        if (mask and (CLEAR or BODYSKIN) != 0) p.setSamplerTexIdUniform("uAiSkin", skin, 8)
        if (mask and LIGHT != 0) {
            p.setSamplerTexIdUniform("uAiLight", light, 9)
            p.setSamplerTexIdUniform("uAiSpec", spec, 10)
        }
        if (mask and CUT != 0) p.setSamplerTexIdUniform("uAiCut", cut, 11)
        if (mask and MAKEUP != 0) p.setSamplerTexIdUniform("uAiMk", mk, 12)
        if (mask and BODY != 0) p.setSamplerTexIdUniform("uAiBody", body, 13)
        if (mask and BODYSKIN != 0) p.setSamplerTexIdUniform("uAiBodySkin", bodySkin, 14)
    }

    /** The pass's uniforms, u looks up a uniform's location, sc scales the clear pass's tap spread */
    fun bindUniforms(u: (String) -> Int, mask: Int, sc: FloatArray) {
        // glUniform calls apply to the program currently in use, so that program must be active
        // before this runs.
        if (mask and WARP != 0) {
            GLES20.glUniform4f(u("uAiWarp"), warp[0], warp[1], warp[2], 0f)
            GLES20.glUniform4f(u("uAiWarpBox"), warpBox[0], warpBox[1], warpBox[2], warpBox[3])
            GLES20.glUniform2f(u("uAiSrc"), srcSize[0], srcSize[1])
        }
        if (mask and FX != 0) {
            GLES20.glUniform4f(u("uAiFxBox"), fxBox[0], fxBox[1], fxBox[2], fxBox[3])
        }
        if (mask and CLEAR != 0) {
            // The floor on sc keeps a zero scale from dividing by zero.
            GLES20.glUniform3f(
                u("uAiClear"), clear,
                clearD[0] / sc[0].coerceAtLeast(1e-4f), clearD[1] / sc[1].coerceAtLeast(1e-4f)
            )
            GLES20.glUniform4f(u("uAiSkinBox"), skinBox[0], skinBox[1], skinBox[2], skinBox[3])
        }
        if (mask and LIGHT != 0) GLES20.glUniform2f(u("uAiLightK"), lightScale, albedo)
        if (mask and CUT != 0) GLES20.glUniform1f(u("uAiCutRev"), if (cutReverse) 1f else 0f)
        if (mask and MAKEUP != 0) {
            GLES20.glUniformMatrix4fv(u("uAiMkM"), 1, false, mkM, 0)
            GLES20.glUniform4f(u("uAiMkBox"), mkBox[0], mkBox[1], mkBox[2], mkBox[3])
            // A count of 5 vec4s consumes all 20 floats of mkCell.
            GLES20.glUniform4fv(u("uAiMkCell"), 5, mkCell, 0)
            GLES20.glUniform2f(u("uAiMkBuf"), mkBuf[0], mkBuf[1])
            GLES20.glUniform4f(u("uAiMkUse"), mkUse[0], mkUse[1], mkUse[2], mkUse[3])
            // The fifth use flag goes out on its own as the tone switch.
            GLES20.glUniform1f(u("uAiMkTone"), mkUse[4])
        }
        if (mask and BODY != 0) GLES20.glUniform4f(u("uAiBodyG"), bodyG[0], bodyG[1], bodyG[2], bodyG[3])
        // Sent as 1 or 0, and the shader takes the single-read path above 0.5.
        if (mask and BODY != 0) GLES20.glUniform1f(u("uAiBodyHalf"), if (bodyHalf) 1f else 0f)
        if (mask and BODYSKIN != 0) {
            GLES20.glUniform2f(u("uAiBodySk"), bodySk[0], bodySk[1])
            GLES20.glUniform4f(u("uAiBodySkBox"), bodySkBox[0], bodySkBox[1], bodySkBox[2], bodySkBox[3])
        }
    }
}
