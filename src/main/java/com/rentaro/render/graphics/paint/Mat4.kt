/*
 * Builds 4x4 column-major transform matrices, stored as 16 floats with translation at indices 12
 * to 14, and composes them from a CSS transform function list. parse turns each function's string
 * arguments into numbers through len, num and ang, builds one matrix per function and
 * right-multiplies it onto the running result, so the leftmost function ends up outermost. to3x3
 * flattens the result into an Android Matrix, and backFacing tests the sign of that matrix.
 */
package com.rentaro.render.graphics.paint

import android.graphics.Matrix
import com.rentaro.render.graphics.css.Css
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** 4x4 column-major 변환 행렬 유틸. CSS transform 함수 체인을 행렬로 합성. */
internal object Mat4 {

    /** 3x3 투영 행렬의 행렬식이 음수(det<0)면 뒷면. */
    fun backFacing(m: FloatArray): Boolean {
        val p = FloatArray(9)
        // Uses the same 3x3 projection as drawing, so the facing test matches what is painted. It
        // dropped the z row and column and kept the w row.
        to3x3(m).getValues(p)
        // Cofactor expansion along the first row. A negative determinant means the 2D mapping
        // mirrors orientation: scale(-1, 1) gives -1, so it counts as back-facing.
        val det = p[0] * (p[4] * p[8] - p[5] * p[7]) -
            p[1] * (p[3] * p[8] - p[5] * p[6]) +
            p[2] * (p[3] * p[7] - p[4] * p[6])
        return det < 0
    }

    /**
     * Returns a fresh array on each call, so the builders below can overwrite entries in place.
     */
    fun identity() = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }

    fun mul(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(16)
        for (row in 0..3) for (col in 0..3) {
            var s = 0f
            // Column-major indexing: r(col, row) = sum of a(col, k) * b(k, row), which is the
            // standard product a * b.
            for (k in 0..3) s += a[k * 4 + col] * b[row * 4 + k]
            r[row * 4 + col] = s
        }
        return r
    }

    fun translate(x: Float, y: Float, z: Float = 0f) = identity().also { it[12] = x; it[13] = y; it[14] = z }
    fun scale(x: Float, y: Float, z: Float = 1f) = identity().also { it[0] = x; it[5] = y; it[10] = z }

    // z축(평면) 회전.
    fun rotateZ(deg: Float): FloatArray {
        val th = Math.toRadians(deg.toDouble())
        val c = cos(th).toFloat(); val s = sin(th).toFloat()
        // it[1] is row 1, column 0, giving x' = c*x - s*y and y' = s*x + c*y.
        return identity().also { it[0] = c; it[1] = s; it[4] = -s; it[5] = c }
    }

    // x/y축 회전 (rotateX/Y).
    fun rotateX(deg: Float): FloatArray {
        val th = Math.toRadians(deg.toDouble())
        val c = cos(th).toFloat(); val s = sin(th).toFloat()
        return identity().also { it[5] = c; it[6] = s; it[9] = -s; it[10] = c }
    }
    fun rotateY(deg: Float): FloatArray {
        val th = Math.toRadians(deg.toDouble())
        val c = cos(th).toFloat(); val s = sin(th).toFloat()
        return identity().also { it[0] = c; it[2] = -s; it[8] = s; it[10] = c }
    }

    // CSS rotate3d(x,y,z,θ) — 임의축 회전 (반각 sin/cos 기반).
    fun rotate3d(x0: Float, y0: Float, z0: Float, deg: Float): FloatArray {
        val len = sqrt(x0 * x0 + y0 * y0 + z0 * z0)
        // A zero axis has no direction, so it yields no rotation.
        if (len == 0f) return identity()
        val x = x0 / len; val y = y0 / len; val z = z0 / len
        val half = Math.toRadians(deg.toDouble()) / 2.0
        val s = sin(half).toFloat()
        // With sq = sin²(θ/2) and sc = sin(θ/2)cos(θ/2), 2*sq equals 1 - cosθ and 2*sc equals
        // sinθ. For axis (0,0,1) at 90°, sq = sc = 0.5, so it[0] = 0 and it[1] = 1, the same as
        // rotateZ(90).
        val sc = cos(half).toFloat() * s
        val sq = s * s
        return identity().also {
            it[0] = 1f - (y * y + z * z) * 2f * sq
            it[1] = (x * y * sq + z * sc) * 2f
            it[2] = (x * z * sq - y * sc) * 2f
            it[4] = (x * y * sq - z * sc) * 2f
            it[5] = 1f - (z * z + x * x) * 2f * sq
            it[6] = (y * z * sq + x * sc) * 2f
            it[8] = (x * z * sq + y * sc) * 2f
            it[9] = (y * z * sq - x * sc) * 2f
            it[10] = 1f - 2f * (x * x + y * y) * sq
        }
    }

    // skewX/skewY — 한 축 기울임, 다른 축 유지.
    fun skew(axDeg: Float, ayDeg: Float): FloatArray {
        val tx = tan(Math.toRadians(axDeg.toDouble())).toFloat()
        val ty = tan(Math.toRadians(ayDeg.toDouble())).toFloat()
        return identity().also { it[4] = tx; it[1] = ty }   // x'=x+tx*y, y'=ty*x+y
    }

    // perspective(d) — w 에 -z/d 가산. d<=0 면 항등.
    fun perspective(d: Float): FloatArray =
        identity().also { if (d > 0f) it[11] = -1f / d }

    // Matrix.setValues 용 row-major 3x3 (android Matrix 가 [m00,m01,m02,m10,...])
    fun to3x3(m: FloatArray, out: Matrix = Matrix()): Matrix =
        out.apply { setValues(floatArrayOf(m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15])) }

    // 트랜스폼 체인 → 행렬. w/h 는 translate 의 % 기준, fontSize 는 길이 해석용.
    fun parse(fns: List<Css.TFn>, w: Float, h: Float, fontSize: Float): FloatArray {
        var m = identity()
        for (fn in fns) {
            val a = fn.args
            // Only these exact lowercase names match. Any other name yields identity, so it leaves
            // the result unchanged.
            val one = when (fn.name) {
                "translate" -> translate(len(a, 0, w, fontSize), len(a, 1, h, fontSize))
                "translate3d" -> translate(len(a, 0, w, fontSize), len(a, 1, h, fontSize), len(a, 2, 0f, fontSize))
                "translatex" -> translate(len(a, 0, w, fontSize), 0f)
                "translatey" -> translate(0f, len(a, 0, h, fontSize))
                "translatez" -> translate(0f, 0f, len(a, 0, 0f, fontSize))
                "scale" -> { val v = num(a, 0, 1f); scale(v, num(a, 1, v)) }
                "scale3d" -> scale(num(a, 0, 1f), num(a, 1, 1f), num(a, 2, 1f))
                "scalex" -> scale(num(a, 0, 1f), 1f)
                "scaley" -> scale(1f, num(a, 0, 1f))
                "scalez" -> scale(1f, 1f, num(a, 0, 1f))
                "rotate" -> rotateZ(ang(a, 0))
                "rotatez" -> rotateZ(ang(a, 0))
                "rotatex" -> rotateX(ang(a, 0))
                "rotatey" -> rotateY(ang(a, 0))
                "rotate3d" -> rotate3d(num(a, 0, 0f), num(a, 1, 0f), num(a, 2, 1f), ang(a, 3))
                "skewx" -> skew(ang(a, 0), 0f)
                "skewy" -> skew(0f, ang(a, 0))
                "skew" -> skew(ang(a, 0), ang(a, 1))
                "perspective" -> perspective(len(a, 0, 0f, fontSize))
                "matrix" -> {
                    // Entries that fail to parse become 0 rather than dropping the whole function.
                    val v = a.map { it.toFloatOrNull() ?: 0f }
                    // matrix(a,b,c,d,e,f) fills column-major slots 0, 1, 4, 5, 12, 13. Any other
                    // argument count falls back to identity.
                    if (v.size == 6) FloatArray(16).also { mm ->
                        mm[0] = v[0]; mm[1] = v[1]; mm[4] = v[2]; mm[5] = v[3]; mm[12] = v[4]; mm[13] = v[5]
                        mm[10] = 1f; mm[15] = 1f
                    } else identity()
                }
                "matrix3d" -> {
                    val v = a.map { it.toFloatOrNull() ?: 0f }
                    // The 16 values are copied in the order given into the column-major layout.
                    if (v.size == 16) v.toFloatArray() else identity()
                }
                else -> identity()
            }
            // Right-multiplying keeps CSS order: for "translate(...) rotate(...)", a point is
            // rotated first and then translated.
            m = mul(m, one)
        }
        return m
    }

    /**
     * ref is the base for percentages, such as w for x, h for y and 0 for z. Missing or unparsable
     * lengths become 0.
     */
    private fun len(a: List<String>, i: Int, ref: Float, fontSize: Float): Float =
        a.getOrNull(i)?.let { Css.parseLen(it)?.resolve(ref, fontSize) } ?: 0f

    private fun num(a: List<String>, i: Int, d: Float): Float {
        val s = a.getOrNull(i)?.trim() ?: return d
        // "50%" becomes 0.5. A missing or non-numeric argument returns the default d.
        return s.removeSuffix("%").toFloatOrNull()?.let { if (s.endsWith("%")) it / 100f else it } ?: d
    }

    /**
     * A missing argument or an angle that Css.angle rejects becomes 0 degrees.
     */
    private fun ang(a: List<String>, i: Int): Float =
        a.getOrNull(i)?.let { Css.angle(it) } ?: 0f
}
