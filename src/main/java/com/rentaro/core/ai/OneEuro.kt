package com.rentaro.core.ai

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

/**
 * ═══════════════════════════════════════════════════════════════════
 *  AI ENGINE — OneEuro (1€ filter)
 *
 *  A smoothing filter for a vector over time: it smooths strongly
 *  when the values move slowly and follows closely when they move
 *  fast.
 * ═══════════════════════════════════════════════════════════════════
 */
class OneEuro(
    private val minCutoff: Double = 1.2,
    private val beta: Double = 6.0,
    private val dCutoff: Double = 1.0,
) {
    /**
     * These hold the last filtered value and its filtered rate for each component.
     */
    private var x: FloatArray? = null
    private var dx: FloatArray? = null
    private var t: Double = 0.0

    fun reset() { x = null; dx = null }

    private fun alpha(cutoff: Double, dt: Double): Double {
        // For example, cutoff 1 Hz at dt 1/30 s gives d ≈ 0.209 and alpha ≈ 0.173.
        val d = cutoff * 2.0 * PI * dt
        return d / (1.0 + d)
    }

    /**
     * Filters [v] at time [tMs] (ms). The first value, or one of
     * another size, starts the filter over and comes back unchanged.
     */
    fun filter(v: FloatArray, tMs: Double): FloatArray {
        val px = x; val pdx = dx
        if (px == null || pdx == null || px.size != v.size) {
            x = v.copyOf(); dx = FloatArray(v.size); t = tMs
            return v.copyOf()
        }
        // dt is in seconds and at least 1 ms, so a repeated or earlier time never divides by zero.
        val dt = max(1e-3, (tMs - t) / 1000.0); t = tMs
        val a1 = alpha(dCutoff, dt)
        val xf = FloatArray(v.size)
        for (i in v.indices) {
            val dxi = (v[i] - px[i]) / dt
            val dxf = pdx[i] + a1 * (dxi - pdx[i])
            pdx[i] = dxf.toFloat()
            // A faster change raises the cutoff, so less smoothing is applied.
            val cutoff = minCutoff + beta * abs(dxf)
            val a = alpha(cutoff, dt)
            xf[i] = (px[i] + (v[i] - px[i]) * a).toFloat()
        }
        x = xf
        // A copy is returned so the caller cannot alter the state.
        return xf.copyOf()
    }
}
