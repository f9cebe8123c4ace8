package com.rentaro.core.motion

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure easing / spring primitives. */
object Ease {
    fun clamp01(x: Float): Float = if (x < 0f) 0f else if (x > 1f) 1f else x

    /** Values of [t] outside [0,1] extrapolate unless you clamp first. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Input is clamped first, so 0.5 maps to 0.875 and x outside [0,1] gives 0 or 1.
     */
    fun outCubic(x: Float): Float {
        val u = 1f - clamp01(x)
        return 1f - u * u * u
    }

    /** Spring response 0 -> 1 at [frame] frames for a frame rate [fps],
     *  with the given stiffness/damping/mass. Underdamped -> overshoot/bounce;
     *  otherwise it settles without overshooting. */
    fun spring(
        frame: Float,
        fps: Float,
        stiffness: Float = 100f,
        damping: Float = 10f,
        mass: Float = 1f,
    ): Float {
        // Non-positive frames return the rest value 0; fps must be positive.
        if (frame <= 0f) return 0f
        val t = frame / fps
        val w = sqrt(stiffness / mass)                 // natural frequency
        // The defaults give w = 10 and zeta = 10 / 20 = 0.5, so the default spring overshoots.
        val zeta = damping / (2f * sqrt(stiffness * mass)) // damping ratio
        return if (zeta < 1f) {
            val wd = w * sqrt(1f - zeta * zeta)
            (1f - exp(-zeta * w * t) * (cos(wd * t) + (zeta * w / wd) * sin(wd * t))).toFloat()
        } else if (zeta > 1f) {
            val s = w * sqrt(zeta * zeta - 1f)
            val r1 = -zeta * w + s
            val r2 = -zeta * w - s
            (1f + (r2 * exp(r1 * t) - r1 * exp(r2 * t)) / (r1 - r2)).toFloat()
        } else {
            (1f - exp(-w * t) * (1f + w * t)).toFloat()
        }
    }
}
