package com.rentaro.core.model

import kotlin.math.abs

/**
 * Column-major 3×3 perspective matrix utilities.
 * Points are (x, y, 1) homogeneous; [map] applies the perspective divide.
 */
object Mat3 {
    /**
     * A getter, so each read builds a new array and callers may change the result freely.
     */
    val IDENTITY: FloatArray
        get() = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    /** adj(m)/det(m), computed in double precision (returns identity if singular). */
    fun invert(m: FloatArray): FloatArray {
        val a00 = m[0].toDouble(); val a01 = m[1].toDouble(); val a02 = m[2].toDouble()
        val a10 = m[3].toDouble(); val a11 = m[4].toDouble(); val a12 = m[5].toDouble()
        val a20 = m[6].toDouble(); val a21 = m[7].toDouble(); val a22 = m[8].toDouble()

        val b00 = a11 * a22 - a21 * a12
        val b01 = -(a01 * a22 - a21 * a02)
        val b02 = a01 * a12 - a11 * a02

        // Determinant expanded along the first column; b00..b02 are also the first column of the
        // inverse.
        val det = a00 * b00 + a10 * b01 + a20 * b02
        // Near-singular matrices return identity instead of throwing.
        if (abs(det) < 1e-12) return IDENTITY
        val inv = 1.0 / det

        return doubleArrayOf(
            b00,
            b01,
            b02,
            -(a10 * a22 - a20 * a12),
            a22 * a00 - a20 * a02,
            -(a00 * a12 - a02 * a10),
            a10 * a21 - a20 * a11,
            -(a21 * a00 - a20 * a01),
            a11 * a00 - a10 * a01,
        ).map { (it * inv).toFloat() }.toFloatArray()
    }

    /** Apply to (x, y, 1) with a perspective divide by the third row. */
    fun map(m: FloatArray, x: Float, y: Float): FloatArray {
        // A point where w is 0 maps to Infinity or NaN under float division.
        val w = m[2] * x + m[5] * y + m[8]
        return floatArrayOf(
            (m[0] * x + m[3] * y + m[6]) / w,
            (m[1] * x + m[4] * y + m[7]) / w,
        )
    }

    fun times(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(9)
        for (col in 0..2) for (row in 0..2) {
            // Element (row, col) of a·b, so mapping through the product applies b first.
            r[col * 3 + row] = a[row] * b[col * 3] +
                a[3 + row] * b[col * 3 + 1] +
                a[6 + row] * b[col * 3 + 2]
        }
        return r
    }

    /** From a row-major 9-element array to column-major. */
    fun fromRowMajor(v: FloatArray): FloatArray = floatArrayOf(
        v[0], v[3], v[6],
        v[1], v[4], v[7],
        v[2], v[5], v[8],
    )
}
