/*
 * Returns a damped spring's step response: 0 at or before zero milliseconds, then rising toward 1
 * while the oscillation dies away at zeta·omega per second.
 */
package com.rentaro.render.captions.looksdata

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

class Bounce(private val omega: Double, zeta: Double) {
    private val decay = zeta * omega
    /**
     * zeta must stay below 1, otherwise this square root gives NaN.
     */
    private val wd = omega * sqrt(1 - zeta * zeta)
    private val k = decay / wd
    fun at(ms: Double): Double {
        if (ms <= 0) return 0.0
        val tt = ms / 1000.0
        return 1 - exp(-decay * tt) * (cos(wd * tt) + k * sin(wd * tt))
    }
}
