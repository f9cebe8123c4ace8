/*
 * Three-component vector helpers on DoubleArray; each returns a new array or scalar and reads only
 * indices 0 to 2.
 */
package com.rentaro.render.captions.looks.kit

object v3 {
    fun add(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(a[0] + b[0], a[1] + b[1], a[2] + b[2])
    fun sub(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])
    fun mul(a: DoubleArray, k: Double): DoubleArray = doubleArrayOf(a[0] * k, a[1] * k, a[2] * k)
    fun dot(a: DoubleArray, b: DoubleArray): Double = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    /**
     * Right-handed cross product, e.g. (1,0,0) by (0,1,0) gives (0,0,1).
     */
    fun cross(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )
    fun len(a: DoubleArray): Double = CamJs.hypot(a[0], a[1], a[2])
    /**
     * A zero-length vector yields the zero vector instead of dividing by zero.
     */
    fun unit(a: DoubleArray): DoubleArray {
        val l = len(a)
        return if (l > 0.0) doubleArrayOf(a[0] / l, a[1] / l, a[2] / l) else doubleArrayOf(0.0, 0.0, 0.0)
    }
}
