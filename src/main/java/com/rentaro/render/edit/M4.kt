package com.rentaro.render.edit

import kotlin.math.cos
import kotlin.math.sin

/**
 * A 4x4 matrix in row-major order ([a] = row * 4 + column) acting on column vectors, so
 * `A.times(B)` applies B first. Angles are in degrees; [perspective] is CSS perspective(d).
 */
class M4(val a: DoubleArray) {

    fun times(o: M4): M4 {
        val r = DoubleArray(16)
        for (i in 0..3) for (j in 0..3) {
            var s = 0.0
            for (k in 0..3) s += a[i * 4 + k] * o.a[k * 4 + j]
            r[i * 4 + j] = s
        }
        return M4(r)
    }

    companion object {
        fun identity() = M4(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0))

        fun translate(x: Double, y: Double, z: Double = 0.0) = identity().also { it.a[3] = x; it.a[7] = y; it.a[11] = z }

        fun scale(x: Double, y: Double, z: Double = 1.0) = identity().also { it.a[0] = x; it.a[5] = y; it.a[10] = z }

        fun rotZ(deg: Double): M4 {
            val r = Math.toRadians(deg); val c = cos(r); val s = sin(r)
            return identity().also { it.a[0] = c; it.a[1] = -s; it.a[4] = s; it.a[5] = c }
        }

        fun rotX(deg: Double): M4 {
            val r = Math.toRadians(deg); val c = cos(r); val s = sin(r)
            return identity().also { it.a[5] = c; it.a[6] = -s; it.a[9] = s; it.a[10] = c }
        }

        fun rotY(deg: Double): M4 {
            val r = Math.toRadians(deg); val c = cos(r); val s = sin(r)
            return identity().also { it.a[0] = c; it.a[2] = s; it.a[8] = -s; it.a[10] = c }
        }

        /** Perspective at distance [d] from the z = 0 plane: w = 1 - z / d. */
        fun perspective(d: Double) = identity().also { it.a[14] = -1.0 / d }
    }
}
