/*
 * Generates GLSL source for layer blending. mixExpr gives one per-mode expression over a base
 * colour `b` and an un-premultiplied source colour `s`. Several of those expressions call the
 * `bl_` functions in HELPERS, so HELPERS must be placed in the shader before any function built by
 * overFn for modes 3, 6–9 or 12–15. overFn wraps the expression into a named over-function that
 * mixes base and blend result by source coverage.
 */
package com.rentaro.render.gpu

/** Shared GLSL blend-mode machinery. */
object BlendGlsl {
    /** Blend formulae, one expr per mode (cases 1..15; normal = expr `s`). Per-channel; non-separable modes compose on vec3. */
    fun mixExpr(mode: Int): String = when (mode) {
        1 -> "b * s"                                  // MULTIPLY
        2 -> "b + s - b * s"                          // SCREEN
        // The arguments are swapped relative to HARD_LIGHT, so the base chooses the branch: for
        // s=0.8 and b=0.3, b≤0.5 gives 0.8·2·0.3 = 0.48.
        3 -> "vec3(bl_hard(s.r, b.r), bl_hard(s.g, b.g), bl_hard(s.b, b.b))" // OVERLAY = hard-light(swap)
        4 -> "min(b, s)"                              // DARKEN
        5 -> "max(b, s)"                              // LIGHTEN
        6 -> "vec3(bl_dodge(b.r, s.r), bl_dodge(b.g, s.g), bl_dodge(b.b, s.b))" // COLOR_DODGE
        7 -> "vec3(bl_burn(b.r, s.r), bl_burn(b.g, s.g), bl_burn(b.b, s.b))"    // COLOR_BURN
        8 -> "vec3(bl_hard(b.r, s.r), bl_hard(b.g, s.g), bl_hard(b.b, s.b))"    // HARD_LIGHT
        9 -> "vec3(bl_soft(b.r, s.r), bl_soft(b.g, s.g), bl_soft(b.b, s.b))"    // SOFT_LIGHT
        10 -> "abs(b - s)"                            // DIFFERENCE
        11 -> "b + s - 2.0 * b * s"                   // EXCLUSION
        // HUE takes the source's hue, then the base's saturation and luminance, in that order of
        // calls.
        12 -> "bl_setlum(bl_setsat(s, bl_sat(b)), bl_lum(b))" // HUE
        13 -> "bl_setlum(bl_setsat(b, bl_sat(s)), bl_lum(b))" // SATURATION
        14 -> "bl_setlum(s, bl_lum(b))"               // COLOR
        15 -> "bl_setlum(b, bl_lum(s))"               // LUMINOSITY
        else -> "s"                                   // NORMAL
    }

    /**
     * bl_setlum shifts all channels by the luminance difference, then bl_clip pulls any channel
     * outside 0..1 back toward the luminance (weights 0.3/0.59/0.11) so the hue is kept.
     */
    const val HELPERS = """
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
"""

    /** Porter-Duff + blend "over". NORMAL (case 0) is straight `src + base·(1−sa)`; ADD (16) is additive clamp; every other mode blends into `base` by coverage. */
    fun overFn(name: String, mode: Int): String = when (mode) {
        // src.rgb is added without scaling, so it is treated as already multiplied by alpha: b=0.5
        // and src=(0.4, a=0.5) give 0.4 + 0.25 = 0.65.
        0 -> "vec3 $name(vec3 b, vec4 src) { return src.rgb + b * (1.0 - src.a); }\n"
        // Alpha is unused here; only the clamp to 1.0 bounds the sum.
        16 -> "vec3 $name(vec3 b, vec4 src) { return min(vec3(1.0), b + src.rgb); }\n"
        else -> "\nvec3 $name(vec3 b, vec4 src) {\n" +
            "  float a = clamp(src.a, 0.0, 1.0);\n" +
            "  if (a <= 0.0) return b;\n" +
            "  vec3 s = clamp(src.rgb / a, 0.0, 1.0);\n" +
            "  vec3 m = ${mixExpr(mode)};\n" +
            "  return clamp((1.0 - a) * b + a * m, 0.0, 1.0);\n" +
            "}\n"
    }
}
