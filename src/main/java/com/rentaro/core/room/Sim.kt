package com.rentaro.core.room

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** A 2-D similarity z → (a + i·b)·z + (tx + i·ty) with z = x + i·y: [a] and [b] carry scale and
 *  rotation together, [tx] and [ty] the translation. */
data class Sim(val a: Double, val b: Double, val tx: Double, val ty: Double) {

    /**
     * Modulus and argument of a + i·b: of(2.0, 90.0, …) gives scale 2 and degrees 90.
     */
    val scale: Double get() = Math.hypot(a, b)
    val degrees: Double get() = Math.toDegrees(atan2(b, a))

    fun map(x: Double, y: Double): DoubleArray =
        doubleArrayOf(a * x - b * y + tx, b * x + a * y + ty)

    /** [o] first, then this: result.map(p) = this.map( o.map(p) ). */
    fun after(o: Sim): Sim = Sim(
        a * o.a - b * o.b,
        a * o.b + b * o.a,
        a * o.tx - b * o.ty + tx,
        b * o.tx + a * o.ty + ty,
    )

    /** Exact inverse (dividing by a² + b²). */
    fun inverse(): Sim {
        // d is a² + b², the squared scale; a Sim with zero scale has no inverse.
        val d = a * a + b * b
        val ia = a / d
        val ib = -b / d
        // The translation is the inverse linear part applied to −(tx, ty).
        return Sim(ia, ib, -(ia * tx - ib * ty), -(ib * tx + ia * ty))
    }

    companion object {
        val IDENTITY = Sim(1.0, 0.0, 0.0, 0.0)
        fun of(scale: Double, degrees: Double, tx: Double, ty: Double) = Sim(
            scale * cos(Math.toRadians(degrees)),
            scale * sin(Math.toRadians(degrees)),
            tx, ty,
        )
    }
}
