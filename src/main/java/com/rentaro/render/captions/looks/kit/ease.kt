package com.rentaro.render.captions.looks.kit

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

/**
 * Easings as progress functions `f(t in [0..1]) -> [0..1]`.
 */
object ease {
    /** Clamped identity. */
    val linear: (Double) -> Double = { t -> clamp(t) }

    /** Accelerate. */
    val inCubic: (Double) -> Double = { t -> clamp(t).pow(3.0) }

    /** Decelerate. */
    val outCubic: (Double) -> Double = { t -> 1.0 - (1.0 - clamp(t)).pow(3.0) }

    /** Decelerate harder. */
    val outQuint: (Double) -> Double = { t -> 1.0 - (1.0 - clamp(t)).pow(5.0) }

    /** Exponential decelerate. */
    val outExpo: (Double) -> Double = { t ->
        when {
            // Endpoints are snapped here rather than clamped, since 1 - 2^(-10t) at t = 1 is only
            // about 0.999.
            t >= 1.0 -> 1.0
            t <= 0.0 -> 0.0
            else -> 1.0 - 2.0.pow(-10.0 * t)
        }
    }

    /** Smooth S (ease in-out). */
    val inOutSine: (Double) -> Double = { t ->
        val c = clamp(t)
        0.5 - cos(c * PI) / 2.0
    }

    /** Decelerate with overshoot; [s] is the tension. */
    fun outBack(s: Double = 1.2): (Double) -> Double = { t ->
        val c = clamp(t) - 1.0
        1.0 + c * c * ((s + 1.0) * c + s)
    }
}
