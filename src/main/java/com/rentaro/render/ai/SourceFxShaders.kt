/*
 * Holds GLSL fragment sources as Kotlin strings that draw per-pixel face masks from landmark
 * polygons passed in as uniform arrays. Soft edges come from a signed polygon distance passed
 * through a logistic step, and each sigma uniform sets that edge's softness in pixels. The NS and
 * two-target sources are not written by hand. They are built from FACE_MASK and FACE_C by exact
 * text replacement, so any edit to a replaced line in a base source must be matched in the
 * replacement patterns, or the built shader silently keeps the old code.
 */
package com.rentaro.render.ai

/**
 * The face-mask fragment shaders of [AiPass]. [FACE_MASK] draws the skin, cut-out and under-eye
 * masks (uWhich 0) or the fold, eye and teeth masks (uWhich 1); [FACE_C] the grown oval index
 * (uWhich 0) or the dome and nose falloffs (uWhich 1). Both read coarse distances from the sdf
 * target to skip the exact polygon distances away from the edges; the Ns variants skip the sdf
 * pass and work the exact distances out everywhere. [FACE_MASK2] (GLSL ES 3.00) writes both
 * face-mask outputs in one draw to two targets.
 */
internal object SourceFxShaders {
    /**
     * Points are pixel coordinates with y measured down from the top, packed two per vec4 (PT), so
     * uOval's 18 vectors hold 36 points. SDPOLY gives the distance to the nearest edge, negative
     * inside by a crossing count. phi(5) is about 0.9998, so a pixel past five sigmas plus the
     * uSdfK.y slack counts as fully in or out, with no exact loop. Each cut-out tests a point
     * shrunk about its centre by the grow factor, then scales the distance back to pixels.
     * Overlapping masks merge as 1-(1-a)(1-b). Each fold band narrows to 0.6 of its width and
     * offset at its far end.
     */
    val FACE_MASK = """
precision highp float;
varying vec2 vUv;

uniform vec2 uSize; uniform float uWhich; uniform sampler2D uSdf; uniform vec2 uSdfK; uniform vec4 uBb[10]; uniform float uOnlySkin;
uniform vec4 uOval[18]; uniform vec4 uEyeR[8]; uniform vec4 uEyeL[8]; uniform vec4 uBrowR[5]; uniform vec4 uBrowL[5];
uniform vec4 uLipsO[10]; uniform vec4 uLipsI[10]; uniform vec4 uNeck[12]; uniform vec4 uUnderR[9]; uniform vec4 uUnderL[9];
uniform vec4 uCent[4];   // eyeR.xy eyeL.zw | browR.xy browL.zw | mouth.xy lipsIn.zw | face centre.xy, (unused)
uniform vec4 uNost[2];   // nostrils: centre, radii
uniform vec4 uFoldA[2];  // a.xy b.xy
uniform vec4 uFoldN[2];  // normal.xy, offset, width
uniform vec4 uSig[4];    // oval, cut, skin, neck | under, fold, eye, teeth | ...
uniform float uOpen;
float phi(float x) { return 1.0 / (1.0 + exp(-1.702 * x)); }
#define PT(ARR, J) (mod(float(J), 2.0) < 0.5 ? ARR[(J) / 2].xy : ARR[(J) / 2].zw)
#define NEAR(I, P, M) (P.x > uBb[I].x - (M) && P.y > uBb[I].y - (M) && P.x < uBb[I].z + (M) && P.y < uBb[I].w + (M))
#define SDPOLY(ARR, N, P, OUT) { \
  float dd = 1e12; float sg = 1.0; vec2 pv = PT(ARR, N - 1); \
  for (int j = 0; j < N; j++) { \
    vec2 cv = PT(ARR, j); vec2 e = pv - cv; vec2 w = P - cv; \
    vec2 b = w - e * clamp(dot(w, e) / max(dot(e, e), 1e-9), 0.0, 1.0); dd = min(dd, dot(b, b)); \
    bool c1 = P.y >= cv.y; bool c2 = P.y < pv.y; bool c3 = e.x * w.y > e.y * w.x; \
    if ((c1 && c2 && c3) || (!c1 && !c2 && !c3)) sg = -sg; \
    pv = cv; } \
  OUT = sg * sqrt(dd); }
float ell(vec4 e, vec2 p) { vec2 q = (p - e.xy) / e.zw; return (length(q) - 1.0) * min(e.z, e.w); }
float fold(int i, vec2 p, float sig) {
  vec4 a = uFoldA[0]; vec4 n = uFoldN[0];
  if (i == 1) { a = uFoldA[1]; n = uFoldN[1]; }
  vec2 A = a.xy; vec2 B = a.zw; vec2 ax = B - A; float L = length(ax); vec2 dir = ax / max(L, 1e-6);
  float t = dot(p - A, dir) / max(L, 1e-6);
  float k = 1.0 - 0.4 * clamp(t, 0.0, 1.0);
  float dn = dot(p - A, n.xy) - n.z * k;
  float hw = n.w * 0.5 * k;
  // (retouch speed: six feathers past its sides or its ends the fold is under 1/27000, nothing in 8 bits: not worked out)
  if (abs(dn) > hw + 6.0 * sig || t * L < -6.0 * sig || (1.0 - t) * L < -6.0 * sig) return 0.0;
  float across = phi((hw - dn) / sig) - phi((-hw - dn) / sig);
  float along = phi(t * L / sig) * phi((1.0 - t) * L / sig);
  return across * along;
}
void main() {
  vec2 p = vec2(vUv.x * uSize.x, (1.0 - vUv.y) * uSize.y);
  if (uWhich < 0.5) {
    // the oval and the neck: their exact distance only near their edges (the coarse distances say where)
    vec2 cs = (texture2D(uSdf, vUv).rg - 0.5) * 2.0 * uSdfK.x;
    float r = 0.0; float sk = 0.0;
    float bO = 5.0 * max(uSig[0].x, uSig[0].z) + uSdfK.y;
    if (cs.r < -bO) { r = 1.0; sk = 1.0; }
    else if (cs.r < bO) { float so; SDPOLY(uOval, 36, p, so) r = phi(-so / uSig[0].x); sk = phi(-so / uSig[0].z); }
    float nk = 0.0;
    float bN = 5.0 * uSig[0].w + uSdfK.y;
    if (cs.g < -bN) nk = 1.0;
    else if (cs.g < bN) { float sn; SDPOLY(uNeck, 23, p, sn) nk = phi(-sn / uSig[0].w); }
    float g = 1.0 - (1.0 - sk) * (1.0 - nk);
    if (uOnlySkin > 0.5) { gl_FragColor = vec4(0.0, g, 0.0, 1.0); return; }
    // the cut-outs (eyes, brows, lips grown about their centres; nostrils) and under the eyes, each near its box only
    float cut = 1.0; float d; vec2 q;
    float mc = 5.0 * uSig[0].y;
    if (NEAR(0, p, mc)) { q = uCent[0].xy + (p - uCent[0].xy) / 1.6; SDPOLY(uEyeR, 16, q, d) cut *= 1.0 - phi(-d * 1.6 / uSig[0].y); }
    if (NEAR(1, p, mc)) { q = uCent[0].zw + (p - uCent[0].zw) / 1.6; SDPOLY(uEyeL, 16, q, d) cut *= 1.0 - phi(-d * 1.6 / uSig[0].y); }
    if (NEAR(2, p, mc)) { q = uCent[1].xy + (p - uCent[1].xy) / 1.15; SDPOLY(uBrowR, 10, q, d) cut *= 1.0 - phi(-d * 1.15 / uSig[0].y); }
    if (NEAR(3, p, mc)) { q = uCent[1].zw + (p - uCent[1].zw) / 1.15; SDPOLY(uBrowL, 10, q, d) cut *= 1.0 - phi(-d * 1.15 / uSig[0].y); }
    if (NEAR(4, p, mc)) { q = uCent[2].xy + (p - uCent[2].xy) / 1.06; SDPOLY(uLipsO, 20, q, d) cut *= 1.0 - phi(-d * 1.06 / uSig[0].y); }
    // (retouch speed: a nostril six feathers away takes off under 1/27000: not worked out)
    float en = ell(uNost[0], p); if (en < 6.0 * uSig[0].y) cut *= 1.0 - phi(-en / uSig[0].y);
    en = ell(uNost[1], p); if (en < 6.0 * uSig[0].y) cut *= 1.0 - phi(-en / uSig[0].y);
    float mu = 5.0 * uSig[1].x;
    float a1 = 0.0; float a2 = 0.0;
    if (NEAR(5, p, mu)) { float u1; SDPOLY(uUnderR, 18, p, u1) a1 = phi(-u1 / uSig[1].x); }
    if (NEAR(6, p, mu)) { float u2; SDPOLY(uUnderL, 18, p, u2) a2 = phi(-u2 / uSig[1].x); }
    gl_FragColor = vec4(r * cut, g, a1 + a2 * (1.0 - a1), 1.0);
  } else {
    float f1 = fold(0, p, uSig[1].y); float f2 = fold(1, p, uSig[1].y);
    float d;
    float me = 5.0 * uSig[1].z;
    float e1 = 0.0; float e2 = 0.0;
    if (NEAR(7, p, me)) { SDPOLY(uEyeR, 16, p, d) e1 = phi(-d / uSig[1].z); }
    if (NEAR(8, p, me)) { SDPOLY(uEyeL, 16, p, d) e2 = phi(-d / uSig[1].z); }
    float t = 0.0;
    if (uOpen > 0.5 && NEAR(9, p, 5.0 * uSig[1].w)) { vec2 q = uCent[2].zw + (p - uCent[2].zw) / 0.96; SDPOLY(uLipsI, 20, q, d) t = phi(-d * 0.96 / uSig[1].w); }
    gl_FragColor = vec4(f1 + f2 * (1.0 - f1), e1 + e2 * (1.0 - e1), t, 1.0);
  }
}"""

    /**
     * Part 0 writes uIdx in red wherever the oval (grown 1.12 times about the face centre) or the
     * neck ellipse covers the pixel, and discards everywhere else, so each face's draw leaves its
     * index. The coarse distance in the sdf's blue channel decides inside or outside, except
     * within uSdfK.y of the edge, where an even-odd crossing test decides. Part 1 writes the dome
     * falloff, an ellipse with radii uDome.z across and uDome.w down, and the nose falloff.
     * cosStops walks a raised cosine in n linear steps: r 0.5 with 8 stops gives 0.5, and r of 1
     * or more gives 0.
     */
    val FACE_C = """
precision highp float;
varying vec2 vUv;

uniform vec2 uSize; uniform float uWhich; uniform float uIdx; uniform sampler2D uSdf; uniform vec2 uSdfK;
uniform vec4 uOval[18]; uniform vec4 uCent[4]; uniform vec4 uDome; uniform vec4 uNose; uniform vec4 uNeckE;
#define PT(ARR, J) (mod(float(J), 2.0) < 0.5 ? ARR[(J) / 2].xy : ARR[(J) / 2].zw)
float cosStops(float r, float n) {
  if (r >= 1.0) return 0.0;
  float x = r * n; float k = floor(x); float f = x - k;
  float a = 0.5 + 0.5 * cos(3.14159265 * k / n); float b = 0.5 + 0.5 * cos(3.14159265 * min(k + 1.0, n) / n);
  return mix(a, b, f);
}
void main() {
  vec2 p = vec2(vUv.x * uSize.x, (1.0 - vUv.y) * uSize.y);
  if (uWhich < 0.5) {
    // inside the grown oval: the coarse distance says so away from its edge, the crossing test near it
    float si = (texture2D(uSdf, vUv).b - 0.5) * 2.0 * uSdfK.x;
    bool inside = si < -uSdfK.y;
    if (abs(si) <= uSdfK.y) {
      vec2 q = uCent[3].xy + (p - uCent[3].xy) / 1.12;
      vec2 pv = PT(uOval, 35);
      for (int j = 0; j < 36; j++) {
        vec2 cv = PT(uOval, j);
        if (((cv.y > q.y) != (pv.y > q.y)) && (q.x < (pv.x - cv.x) * (q.y - cv.y) / (pv.y - cv.y) + cv.x)) inside = !inside;
        pv = cv;
      }
    }
    vec2 e = (p - uNeckE.xy) / uNeckE.zw;
    if (!inside && dot(e, e) > 1.0) discard;
    gl_FragColor = vec4(uIdx, 0.0, 0.0, 1.0);
  } else {
    vec2 d = p - uDome.xy; d.y *= uDome.z / uDome.w;
    float dome = cosStops(length(d) / uDome.z, 8.0);
    float nose = cosStops(length(p - uNose.xy) / uNose.z, 4.0);
    gl_FragColor = vec4(0.0, dome, nose, 1.0);
  }
}"""

    /**
     * With cs fixed at zero, every coarse test lands in its edge band, so the exact polygon
     * distances run for every pixel and uSdf is never read. This holds as long as bO and bN stay
     * above zero.
     */
    val FACE_MASK_NS = FACE_MASK.replace(
        "vec2 cs = (texture2D(uSdf, vUv).rg - 0.5) * 2.0 * uSdfK.x;",
        "vec2 cs = vec2(0.0);   // no coarse distances: the exact ones everywhere",
    )

    /**
     * With si at zero, inside starts false and, as long as uSdfK.y is not negative, the crossing
     * test runs for every pixel.
     */
    val FACE_C_NS = FACE_C.replace(
        "float si = (texture2D(uSdf, vUv).b - 0.5) * 2.0 * uSdfK.x;",
        "float si = 0.0;   // no coarse distance: the crossing test everywhere",
    )

    /**
     * Runs both FACE_MASK parts in one pass. oA gets the oval-with-cuts, skin and under-eye mask,
     * and oB gets the fold, eye and teeth mask, so uWhich no longer selects anything.
     */
    val FACE_MASK2 = twoTargets(FACE_MASK)

    /**
     * The same two-target pass, built on the source that makes no sdf reads.
     */
    val FACE_MASK2_NS = twoTargets(FACE_MASK_NS)

    /** The one-output shader as GLSL ES 3.00 running both of its parts: part 0 to target 0, part 1 to target 1. */
    private fun twoTargets(src: String): String =
        "#version 300 es\n" + src
            .replace("varying vec2 vUv;", "in vec2 vUv;\nlayout(location = 0) out vec4 oA;\nlayout(location = 1) out vec4 oB;")
            .replace("texture2D(", "texture(")
            .replace("void main() {", "void part(float which, out vec4 outC) {")
            .replace("if (uWhich < 0.5) {", "if (which < 0.5) {")
            .replace("gl_FragColor =", "outC =") +
            "\nvoid main() { vec4 a; vec4 b; part(0.0, a); part(1.0, b); oA = a; oB = b; }\n"
}
