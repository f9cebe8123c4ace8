package com.rentaro.render.captions.looks.kit

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Projective helpers for looks. A 3x3 homography is 9 entries ROW-MAJOR (H[0..2]=row0 …) mapping
 * homogeneous (x,y,1) → dest, followed by the divide by w. Also: square/quad solvers, polygon geometry,
 * quaternions (x,y,z,w) and the CSS-matrix converters.
 */

// ─────────────────────────────────────────────────────────────────────────────
// 1. 3x3 matrix algebra (row-major)
// ─────────────────────────────────────────────────────────────────────────────

val IDENTITY3 = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)

/**
 * Row-major product a·b; applying the result to a point applies b first, then a.
 */
fun mul3(a: DoubleArray, b: DoubleArray): DoubleArray {
    val out = DoubleArray(9)
    for (i in 0 until 3) for (j in 0 until 3) {
        out[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[j + 3] + a[i * 3 + 2] * b[j + 6]
    }
    return out
}

fun mulV3(m: DoubleArray, v: DoubleArray): DoubleArray {
    return doubleArrayOf(
        m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
        m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
        m[6] * v[0] + m[7] * v[1] + m[8] * v[2],
    )
}

/** Transpose-vector multiply `mᵀ·v`. */
fun mulTV3(m: DoubleArray, v: DoubleArray): DoubleArray {
    return doubleArrayOf(
        m[0] * v[0] + m[3] * v[1] + m[6] * v[2],
        m[1] * v[0] + m[4] * v[1] + m[7] * v[2],
        m[2] * v[0] + m[5] * v[1] + m[8] * v[2],
    )
}

/** Inverse via cofactors; null when the determinant is non-finite or ≈0. */
fun invert3(m: DoubleArray): DoubleArray? {
    val m00 = m[0]; val m01 = m[1]; val m02 = m[2]
    val m10 = m[3]; val m11 = m[4]; val m12 = m[5]
    val m20 = m[6]; val m21 = m[7]; val m22 = m[8]
    val c00 = m11 * m22 - m12 * m21
    val c01 = -(m10 * m22 - m12 * m20)
    val c02 = m10 * m21 - m11 * m20
    val det = m00 * c00 + m01 * c01 + m02 * c02
    // Tighter than a plain zero test: a determinant near 1e-300 would overflow 1/det.
    if (!det.isFinite() || kotlin.math.abs(det) < 1e-300) return null
    val s = 1.0 / det
    return doubleArrayOf(
        c00 * s, -(m01 * m22 - m02 * m21) * s, (m01 * m12 - m02 * m11) * s,
        c01 * s, (m00 * m22 - m02 * m20) * s, -(m00 * m12 - m02 * m10) * s,
        c02 * s, -(m00 * m21 - m01 * m20) * s, (m00 * m11 - m01 * m10) * s,
    )
}

/** 2D translation homography (H[2]=dx, H[5]=dy). */
fun translate3(dx: Double, dy: Double): DoubleArray =
    doubleArrayOf(1.0, 0.0, dx, 0.0, 1.0, dy, 0.0, 0.0, 1.0)

/** Apply a row-major homography to 2D point [p]: returns [u,v] after the homogeneous divide, together
 *  with the divisor w. */
fun applyH(h: DoubleArray, p: DoubleArray): ApplyHResult {
    // w may be 0 or negative; the division is not guarded, so callers check w for an infinite or
    // NaN u and v.
    val w = h[6] * p[0] + h[7] * p[1] + h[8]
    val u = (h[0] * p[0] + h[1] * p[1] + h[2]) / w
    val v = (h[3] * p[0] + h[4] * p[1] + h[5]) / w
    return ApplyHResult(doubleArrayOf(u, v), w)
}

/** Scale a row-major H so its w at [p] has magnitude 1, sign PRESERVED. Returns [h] unchanged when
 *  that w is non-finite or ≈0. */
fun normaliseAt(h: DoubleArray, p: DoubleArray): DoubleArray {
    val n = h[6] * p[0] + h[7] * p[1] + h[8]
    if (!n.isFinite() || kotlin.math.abs(n) < 1e-300) return h
    // Dividing by |n| instead of n keeps orientation: for n = -2 every entry is halved and w at p
    // becomes -1.
    val s = kotlin.math.abs(n)
    return DoubleArray(h.size) { h[it] / s }
}

/** Local scale of [h] at [p]: the square root of |det| of the Jacobian of the divided map. */
fun scaleAt(h: DoubleArray, p: DoubleArray): Double {
    // Jacobian of (u,v)=(Nu/D, Nv/D) at p.
    val (uc, w) = applyH(h, p)
    val u = uc[0]
    // d(Nu/D)/dx = (h0 - u·h6)/D, so each Jacobian entry needs one more divide by w. For a pure
    // scale by 2 this gives sqrt(4) = 2.
    val a = h[0] - u * h[6]; val b = h[1] - u * h[7]
    val c = h[3] - h[6] * uc[1]; val d = h[4] - h[7] * uc[1]
    val j00 = a / w; val j01 = b / w; val j10 = c / w; val j11 = d / w
    // det of 2x2 gives the product of the singular values; abs for sign-safety
    return sqrt(kotlin.math.abs(j00 * j11 - j01 * j10))
}

// ─────────────────────────────────────────────────────────────────────────────
// 2. Square↔quad (corner order: (0,0) (1,0) (1,1) (0,1))
// ─────────────────────────────────────────────────────────────────────────────

/** Square→quad homography: maps the unit square to [q]. A parallelogram gives an affine map;
 *  degenerate or non-finite results → null. */
fun squareToQuad(q: List<DoubleArray>): DoubleArray? {
    val x0 = q[0][0]; val y0 = q[0][1]; val x1 = q[1][0]; val y1 = q[1][1]
    val x2 = q[2][0]; val y2 = q[2][1]; val x3 = q[3][0]; val y3 = q[3][1]
    val sx = x0 - x1 + x2 - x3; val sy = y0 - y1 + y2 - y3
    val g: Double; val hh: Double
    // The negated comparisons send NaN sums into the affine branch, and the finiteness check below
    // then rejects them.
    if (!(kotlin.math.abs(sx) > 1e-12) && !(kotlin.math.abs(sy) > 1e-12)) { g = 0.0; hh = 0.0 }
    else {
        val dx1 = x1 - x2; val dx2 = x3 - x2; val dy1 = y1 - y2; val dy2 = y3 - y2
        val det = dx1 * dy2 - dx2 * dy1
        if (!det.isFinite() || kotlin.math.abs(det) < 1e-12) return null
        g = (sx * dy2 - dx2 * sy) / det; hh = (dx1 * sy - sx * dy1) / det
    }
    // Chosen so corner (1,0) lands on q[1]: (a + c)/(g + 1) = x1.
    val a = x1 - x0 + g * x1; val b = x3 - x0 + hh * x3
    val d = y1 - y0 + g * y1; val e = y3 - y0 + hh * y3
    val c = x0; val f = y0; val p = g; val r = hh
    val out = doubleArrayOf(a, b, c, d, e, f, p, r, 1.0)
    if (out.any { !it.isFinite() }) return null
    return out
}

/** Quad→quad homography mapping quad a→quad b via two square-quad steps: M = M(b)·M(a)⁻¹. */
fun quadToQuad(a: List<DoubleArray>, b: List<DoubleArray>): DoubleArray? {
    val ma = squareToQuad(a); val mb = squareToQuad(b)
    if (ma == null || mb == null) return null
    val inv = invert3(ma) ?: return null
    // a is mapped back to the unit square by inv, then out to b by mb.
    val out = mul3(mb, inv)
    if (out.any { !it.isFinite() }) return null
    return out
}

// ─────────────────────────────────────────────────────────────────────────────
// 3. Polygon geometry
// ─────────────────────────────────────────────────────────────────────────────

/** Signed polygon area (shoelace). */
fun polyArea(q: List<DoubleArray>): Double {
    var s = 0.0
    // Wraps to the first vertex. The unit square in corner order gives +1, and reversing the order
    // flips the sign.
    for (i in q.indices) { val a = q[i]; val b = q[(i + 1) % q.size]; s += a[0] * b[1] - b[0] * a[1] }
    return s / 2
}

/** Point-in-polygon (ray casting) over polygon [q]. */
fun insidePoly(p: DoubleArray, q: List<DoubleArray>): Boolean {
    var inside = false
    var j = q.size - 1
    for (i in q.indices) {
        val xi = q[i][0]; val yi = q[i][1]; val xj = q[j][0]; val yj = q[j][1]
        // The straddle test keeps yj ≠ yi, so the division never hits zero. Points exactly on an
        // edge may count either way.
        if ((yi > p[1]) != (yj > p[1]) && p[0] < (xj - xi) * (p[1] - yi) / (yj - yi) + xi) inside = !inside
        j = i
    }
    return inside
}

/** Min distance from [p] to polygon [q] boundary edges; 0 if inside. */
fun distToPoly(p: DoubleArray, q: List<DoubleArray>): Double {
    if (insidePoly(p, q)) return 0.0
    // An empty polygon skips the loop and returns +∞.
    var best = Double.POSITIVE_INFINITY
    for (i in q.indices) {
        val a = q[i]; val b = q[(i + 1) % q.size]
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        val len2 = dx * dx + dy * dy
        // A zero-length edge clamps to t = 0, which gives the distance to that vertex.
        val t = if (len2 > 0) (((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2).coerceIn(0.0, 1.0) else 0.0
        best = kotlin.math.min(best, CamJs.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy))
    }
    return best
}

// ─────────────────────────────────────────────────────────────────────────────
// 4. Quaternions (xyzw)
// ─────────────────────────────────────────────────────────────────────────────

fun quatUnit(q: DoubleArray): DoubleArray? {
    val n = CamJs.hypot(q[0], q[1], q[2], q[3])
    if (!n.isFinite() || n < 1e-9) return null
    return doubleArrayOf(q[0] / n, q[1] / n, q[2] / n, q[3] / n)
}

fun quatToMat(q: DoubleArray): DoubleArray {
    val x = q[0]; val y = q[1]; val z = q[2]; val w = q[3]
    return doubleArrayOf(
        1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
        2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
        2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y),
    )
}

fun matToQuat(m: DoubleArray): DoubleArray {
    val m00 = m[0]; val m01 = m[1]; val m02 = m[2]
    val m10 = m[3]; val m11 = m[4]; val m12 = m[5]
    val m20 = m[6]; val m21 = m[7]; val m22 = m[8]
    val tr = m00 + m11 + m22
    // The branch taken is the one with the largest of the trace or a diagonal term, so s stays
    // well away from zero.
    val q = when {
        tr > 0 -> { val s = 2 * sqrt(tr + 1); doubleArrayOf((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4) }
        m00 > m11 && m00 > m22 -> { val s = 2 * sqrt(1 + m00 - m11 - m22); doubleArrayOf(s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s) }
        m11 > m22 -> { val s = 2 * sqrt(1 + m11 - m00 - m22); doubleArrayOf((m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s) }
        else -> { val s = 2 * sqrt(1 + m22 - m00 - m11); doubleArrayOf((m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s) }
    }
    // Falls back to the identity rotation when the result cannot be normalised.
    return quatUnit(q) ?: doubleArrayOf(0.0, 0.0, 0.0, 1.0)
}

/** Slerp between unit quats [a],[b] at factor [k]. Falls back to [a] on degenerate. */
fun slerp(a: DoubleArray, b: DoubleArray, k: Double): DoubleArray {
    var dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3]
    var bb = b
    // q and -q give the same rotation, so flipping b makes the blend take the shorter arc.
    if (dot < 0) {
        dot = -dot
        bb = doubleArrayOf(-b[0], -b[1], -b[2], -b[3])
    }
    var s0: Double; var s1: Double
    // Near-parallel inputs have sin(th) ≈ 0, so plain linear weights are used there and the result
    // is renormalised.
    if (dot > 0.9995) { s0 = 1 - k; s1 = k }
    else {
        // min() keeps rounding from pushing dot above 1, outside the domain of acos.
        val th = StrictMath.acos(min(1.0, dot)); val sn = StrictMath.sin(th)
        s0 = StrictMath.sin((1 - k) * th) / sn; s1 = StrictMath.sin(k * th) / sn
    }
    val n = quatUnit(doubleArrayOf(
        a[0] * s0 + bb[0] * s1, a[1] * s0 + bb[1] * s1,
        a[2] * s0 + bb[2] * s1, a[3] * s0 + bb[3] * s1,
    ))
    return n ?: a
}

// ─────────────────────────────────────────────────────────────────────────────
// 5. CSS-matrix converters
// ─────────────────────────────────────────────────────────────────────────────
//
// cssNum rounds to 10 significant digits (half-up) and strips trailing zeros; non-finite values and
// vanishing entries (|v| < 1e−15) print "0". Grammar: "matrix3d(" + 16 col-major entries joined by
// comma+space + ")" / "matrix(" + [H0, H3, H1, H4, H2, H5] + ")".

fun cssNum(v: Double): String {
    if (!v.isFinite() || kotlin.math.abs(v) < 1e-15) return "0"
    val bd = BigDecimal(v).round(MathContext(10, RoundingMode.HALF_UP))
    // For 1234.5, precision 5 and scale 1 give an exponent of 3.
    val exp = bd.precision() - bd.scale() - 1 // decimal exponent of the 10-sig-digit value
    // Plain digits for decimal exponents -6..9
    if (exp in -6..9) return bd.stripTrailingZeros().toPlainString()
    // Otherwise the 20-digit fixed form with trailing zeros (and a bare point) stripped.
    return TRAILING_ZEROS.replaceFirst(CamJs.toFixed20(v), "")
}

private val TRAILING_ZEROS = Regex("""\.?0+$""")

/** 2D homography → "matrix3d(…)" in CSS col-major order (row 3 = [0,0,1,0]). When [left] or [top] is
 *  truthy, H is conjugated as T(−left,−top)·H·T(left,top). */
fun homographyCss(h: DoubleArray, left: Double = 0.0, top: Double = 0.0): String {
    // The point is shifted by (left, top), H is applied, and the point is shifted back, so H works
    // in coordinates offset by (left, top).
    val hc = if (CamJs.truthy(left) || CamJs.truthy(top)) mul3(translate3(-left, -top), mul3(h, translate3(left, top))) else h
    // CSS lists columns; H's third row becomes the 4x4 w row, and z passes through unchanged.
    val m = doubleArrayOf(
        hc[0], hc[3], 0.0, hc[6],
        hc[1], hc[4], 0.0, hc[7],
        0.0, 0.0, 1.0, 0.0,
        hc[2], hc[5], 0.0, hc[8],
    )
    return "matrix3d(" + m.joinToString(", ") { cssNum(it) } + ")"
}

/** Affine part of H → "matrix(a, b, c, d, e, f)"; the projective tail is ignored. Same conjugation by
 *  [left],[top] as [homographyCss]. */
fun affineCss(h: DoubleArray, left: Double = 0.0, top: Double = 0.0): String {
    val hc = if (CamJs.truthy(left) || CamJs.truthy(top)) mul3(translate3(-left, -top), mul3(h, translate3(left, top))) else h
    // CSS matrix(a, b, c, d, e, f) takes the linear terms column by column, then the translation.
    return "matrix(" + doubleArrayOf(hc[0], hc[3], hc[1], hc[4], hc[2], hc[5]).joinToString(", ") { cssNum(it) } + ")"
}

/** True when [h], divided by H[8] if non-zero, is within 0.001 of identity: linear terms scaled by
 *  [size], projective terms by size², translation terms unscaled. */
fun nearIdentity(h: DoubleArray, size: Double): Boolean {
    // When H[8] is 0, the raw entries are compared without scaling.
    val hn = if (h[8] != 0.0) DoubleArray(h.size) { h[it] / h[8] } else h
    // Scaling by size turns entry error into displacement across a box of that size; projective
    // terms grow with size².
    return kotlin.math.abs(hn[0] - 1) * size < .001 && kotlin.math.abs(hn[4] - 1) * size < .001 &&
        kotlin.math.abs(hn[1]) * size < .001 && kotlin.math.abs(hn[3]) * size < .001 && kotlin.math.abs(hn[2]) < .001 &&
        kotlin.math.abs(hn[5]) < .001 &&
        kotlin.math.abs(hn[6]) * size * size < .001 && kotlin.math.abs(hn[7]) * size * size < .001
}
