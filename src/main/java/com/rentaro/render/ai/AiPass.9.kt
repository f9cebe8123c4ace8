package com.rentaro.render.ai

import android.opengl.GLES20
import com.rentaro.core.ai.Faces

class AiPass(private val faces: () -> Faces.Pack) {

    /** The face mask passes: a quarter-size distance target for the oval and the neck, then
     * the masks A and B and the centre mask C into the three targets, each pass scissored to
     * its face's box. Not wanted, or with no faces, only clearRest runs. B is drawn with
     * [full], C with [full] or [dome]; [both], when given with [full], draws A and B in one pass. */
    private fun drawMasks(
        faces: List<Faces.Face>, A: FxGl.Target, B: FxGl.Target, C: FxGl.Target,
        mw: Int, mh: Int, want: Boolean, full: Boolean, dome: Boolean, both: FxGl.Prog?,
    ) {
        // Shared by every draw and clearRest call of this pass, so they can see which targets are
        // already cleared.
        val cleared = HashSet<Int>()
        // Unless the masks go together, clearRest runs before any face is drawn.
        if (!AiSpeed.masksTogether) clearRest(A, B, C, cleared, both)
        if (!want || faces.isEmpty()) {
            // Returns before any program or target is fetched.
            clearRest(A, B, C, cleared, both); return
        }
        val mwD = mw.toDouble(); val mhD = mh.toDouble()
        // Both flags must be on, and together they switch A, B and C to the variants that skip the
        // sdf pass.
        val useNs = AiSpeed.rtMerged && AiSpeed.rtMaskNs
        // diagnostics bit 0: a constant mask in place of the face mask
        val pA = if ((AiSpeed.diag and 1) != 0) prog("faceConst",
            "\nprecision highp float;\nvarying vec2 vUv;\n" +
            "\nuniform float uWhich;\nvoid main() { gl_FragColor = uWhich < 0.5 ? vec4(1.0, 1.0, 0.0, 1.0) : vec4(0.0, 0.0, 0.0, 1.0); }")
        else if (useNs) prog("faceMaskNs", SourceFxShaders.FACE_MASK_NS) else prog("faceMask", """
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
}""")
        // uWhich 0 writes uIdx where the pixel lies in the 1.12-grown oval or the neck ellipse and
        // discards elsewhere. uWhich 1 writes dome and nose falloffs as cosine steps, 8 for the
        // dome and 4 for the nose.
        val pC = if (useNs) prog("faceCNs", SourceFxShaders.FACE_C_NS) else prog("faceC", """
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
}""")
        // r, g and b hold the oval, neck and grown-oval distances, mapped by /(2 * uRange) + 0.5
        // and clamped. Readers undo this with (v - 0.5) * 2 * uSdfK.x, so only distances within
        // ±uRange survive.
        val pSdf = prog("faceSdf", """
precision highp float;
varying vec2 vUv;

uniform vec2 uSize; uniform float uRange; uniform vec2 uC;
uniform vec4 uOval[18]; uniform vec4 uNeck[12];
#define PT(ARR, J) (mod(float(J), 2.0) < 0.5 ? ARR[(J) / 2].xy : ARR[(J) / 2].zw)
#define SDPOLY(ARR, N, P, OUT) { \
  float dd = 1e12; float sg = 1.0; vec2 pv = PT(ARR, N - 1); \
  for (int j = 0; j < N; j++) { \
    vec2 cv = PT(ARR, j); vec2 e = pv - cv; vec2 w = P - cv; \
    vec2 b = w - e * clamp(dot(w, e) / max(dot(e, e), 1e-9), 0.0, 1.0); dd = min(dd, dot(b, b)); \
    bool c1 = P.y >= cv.y; bool c2 = P.y < pv.y; bool c3 = e.x * w.y > e.y * w.x; \
    if ((c1 && c2 && c3) || (!c1 && !c2 && !c3)) sg = -sg; \
    pv = cv; } \
  OUT = sg * sqrt(dd); }
void main() {
  vec2 p = vec2(vUv.x * uSize.x, (1.0 - vUv.y) * uSize.y);
  float so; SDPOLY(uOval, 36, p, so)
  float sn; SDPOLY(uNeck, 23, p, sn)
  // (the index's oval: grown 1.12 about the face's centre, its distance in the grown space)
  vec2 q = uC + (p - uC) / 1.12; float si; SDPOLY(uOval, 36, q, si)
  gl_FragColor = vec4(clamp(vec3(so, sn, si * 1.12) / (2.0 * uRange) + 0.5, 0.0, 1.0), 1.0);
}""")
        // Quarter size rounded up and never under 2 texels, e.g. mw 1080 gives 270 and mw 5 gives
        // 2.
        val sw = maxOf(2, (mw + 3) / 4); val sh = maxOf(2, (mh + 3) / 4)
        val sdfT = tgt("sdf", sw, sh)
        // slot, the face's place in the list, is passed to drawCentre.
        faces.forEachIndexed { slot, f ->
            val s = Faces.shapes(f, mwD, mhD)
            // the face's screen rect, grown by half the face width and reaching
            // 0.9 face heights further down for the neck
            val b = Faces.box(f)
            val sg = s.geo
            val half = sg.w * 0.5
            val bx0 = ((b[0] * mwD - half).toInt()).coerceIn(0, mw)
            val bx1 = (((b[0] + b[2]) * mwD + half).toInt()).coerceIn(0, mw)
            val by0 = ((b[1] * mhD - half).toInt()).coerceIn(0, mh)
            // The bottom edge also reaches 0.9 face heights further down. All four edges are
            // clamped to the target, so the scissor never leaves it.
            val by1 = (((b[1] + b[3]) * mhD + sg.h * 0.9 + half).toInt()).coerceIn(0, mh)
            // A box clamped to nothing means the face is off the target: it is skipped before the
            // scissor is enabled, so no state is left behind.
            if (bx1 <= bx0 || by1 <= by0) return@forEachIndexed
            // Enabled per face and disabled at its end, so clearRest never runs scissored.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // A face width of 200 gives a pad of 166.
            val pad = (sg.w * 0.75 + 16.0).toFloat()
            // the sdf target is quarter size: the box scaled down, with a few texels' margin
            val sx0 = (bx0 / 4 - 2).coerceAtLeast(0)
            // GL scissor counts y from the bottom, so the top-down box bottom by1 becomes mh - by1
            // before scaling down. With a margin of 2 on each side and 1 for rounding, the width
            // is the quarter span plus 5; bx0 100 and bx1 300 give 23 and 55, reaching texel 78
            // past the 75 the box needs.
            val sy0 = ((mh - by1) / 4 - 2).coerceAtLeast(0)
            // The sdf pass needs its own quarter-size scissor. The full-size scissor below
            // replaces it before A, B and C.
            GLES20.glScissor(sx0, sy0, (bx1 - bx0) / 4 + 5, (by1 - by0) / 4 + 5)
            // With the merged mask variants the sdf target is not drawn.
            if (!useNs) pt("mk.sdf") { drawSdf(pSdf, sdfT, sw, sh, s, mwD, mhD, pad) }
            // diagnostics: bit 6 scissors to one pixel, bit 3 to the whole target
            if ((AiSpeed.diag and 64) != 0) GLES20.glScissor(0, 0, 1, 1)
            else if ((AiSpeed.diag and 8) != 0) GLES20.glScissor(0, 0, mw, mh)
            else GLES20.glScissor(bx0, mh - by1, bx1 - bx0, by1 - by0)
            GLES20.glEnable(GLES20.GL_BLEND)
            // Screen blend: dst' = src + dst * (1 - src), so where faces overlap the masks join
            // like a1 + a2 * (1 - a1) in the shader and stay within 0..1.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR)
            // 1.5 sdf texels in mask pixels plus one 8-bit step across a span of 2 * pad, grown by
            // 1.12 as the index oval is. For mw 1080, sw 270 and a face width of 200 (pad 166):
            // 1.12 * (6 + 1.30) is about 8.18.
            val blur = (1.12 * (1.5 * mwD / sw + 2.0f * pad / 255.0)).toFloat()
            // with the merged program, A and B are drawn in one pass
            if (full && both != null) {
                pt("mk.AB") { drawBoth(A, both, mw, mh, sdfT, cleared, B, s, mwD, mhD, useNs, pad, blur) }
            } else {
                val squares = ArrayList<Pair<Int, FxGl.Target>>()
                squares += 0 to A
                if (full) squares += 1 to B
                // r 0 draws A and r 1 draws B.
                squares.forEach { (r, dst) -> pt(if (r == 0) "mk.A" else "mk.B") {
                    drawTarget(dst, pA, mw, mh, sdfT, cleared, both, A, B, s, mwD, mhD, r, useNs, pad, blur, full) } }
            }
            // C starts with blending off instead of the screen blend used for A and B.
            GLES20.glDisable(GLES20.GL_BLEND)
            // C is drawn only when full or dome is set.
            if (full || dome) pt("mk.C") {
                drawCentre(C, full, pC, mw, mh, sdfT, dome, cleared, both, A, B, s, mwD, mhD, slot, pad, blur, useNs) }
            // Colour mask, blend and scissor are reset so the next face and clearRest start from
            // defaults.
            GLES20.glColorMask(true, true, true, true)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // Runs after every face, including when every box was empty and skipped.
        clearRest(A, B, C, cleared, both)
    }
}
