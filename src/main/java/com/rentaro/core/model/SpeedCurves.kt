package com.rentaro.core.model

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Shaped-speed curves and their playback math. speedAt() interpolates a log2 curve
 * through preset control points; curveSplit() turns it into a handful of constant-speed
 * segments. Speeds are bounded 0.1–10×.
 */
object SpeedCurves {

    const val MIN = 0.1   // slowest (10× slower)
    const val MAX = 10.0  // fastest (10× faster)

    data class Preset(val id: String, val name: String, val pts: List<List<Float>>) // [pos 0..1, speed]

    /** Tiny DSL: each control point is an (x, speed) pair, x in 0..1, speed at that point. */
    private fun toPointLists(vararg xy: Pair<Number, Number>): List<List<Float>> =
        xy.map { (x, s) -> listOf(x.toFloat(), s.toFloat()) }

    /** Ramp presets — each is a log2 curve through its control points. */
    val CURVES: List<Preset> = listOf(
        Preset("montage", "Montage", toPointLists(0 to 1.6, 0.25 to 3, 0.5 to 0.6, 0.75 to 3, 1 to 1.6)),
        Preset("hero", "Hero", toPointLists(0 to 2.5, 0.38 to 2.5, 0.5 to 0.25, 0.62 to 2.5, 1 to 2.5)),
        Preset("bullet", "Bullet time", toPointLists(0 to 2, 0.38 to 0.2, 0.62 to 0.2, 1 to 2)),
        Preset("jump", "Jump cut", toPointLists(0 to 1, 0.44 to 1, 0.5 to 6, 0.56 to 1, 1 to 1)),
        Preset("flash_in", "Flash in", toPointLists(0 to 5, 0.3 to 1, 1 to 1)),
        Preset("flash_out", "Flash out", toPointLists(0 to 1, 0.7 to 1, 1 to 5)),
        Preset("ramp_up", "Speed up", toPointLists(0 to 0.5, 1 to 3)),
        Preset("ramp_down", "Slow down", toPointLists(0 to 3, 1 to 0.5)),
        Preset("pulse", "Pulse", toPointLists(0 to 1, 0.2 to 0.4, 0.4 to 2.5, 0.6 to 0.4, 0.8 to 2.5, 1 to 1)),
    )

    private fun log2(v: Double) = ln(v) / ln(2.0)

    /** Playback speed at fraction x (0..1) of a curve — cosine log2 between points, 1.0 for an empty curve. */
    fun speedAt(pts: List<List<Float>>, x: Double): Double {
        if (pts.isEmpty()) return 1.0
        if (x <= pts[0][0]) return pts[0][1].toDouble()
        val last = pts[pts.size - 1]
        if (x >= last[0]) return last[1].toDouble()
        for (i in 0 until pts.size - 1) {
            val x0 = pts[i][0].toDouble(); val s0 = pts[i][1].toDouble()
            val x1 = pts[i + 1][0].toDouble(); val s1 = pts[i + 1][1].toDouble()
            if (x >= x0 && x <= x1) {
                // Points sharing an x make a step straight to the later speed and avoid dividing
                // by zero.
                val t = if (x1 == x0) 1.0 else (x - x0) / (x1 - x0)
                // Cosine easing runs 0 to 1 with zero slope at both ends. Blending in log2 makes
                // the halfway point between 0.5× and 2× equal 1×.
                val e = (1 - cos(PI * t)) / 2
                return 2.0.pow(log2(s0) + (log2(s1) - log2(s0)) * e)
            }
        }
        // Reached only if x falls in no interval, e.g. points not ascending in x.
        return last[1].toDouble()
    }

    /**
     * Split a curved region [a,b] over an even a→b grid into constant-speed (s,e,sp)
     * sub-segments clipped to [sa,sb], whose speed ≈ the curve's speed there. The
     * fraction along the curve is (ts - a) / (b - a).
     */
    fun curveSplit(sa: Double, sb: Double, a: Double, b: Double, pts: List<List<Float>>): List<Triple<Double, Double, Double>> {
        val d = b - a
        if (d <= 0 || sb <= sa) return emptyList()
        // About one step per 150 units of region, clamped to 6–40 steps: a 3000-long region gives
        // 20, a 300-long one gives 6.
        val n = (d / 150.0).roundToInt().coerceIn(6, 40)
        val out = mutableListOf<Triple<Double, Double, Double>>() // (s, e, speed)
        for (i in 0 until n) {
            val s = max(sa, a + (i * d / n))
            val e = min(sb, a + ((i + 1) * d / n))
            // Slivers under 0.5 left by clipping to [sa,sb] are dropped, so their time is lost
            // from the output.
            if (e - s < 0.5) continue
            var iv = 0.0
            repeat(4) { j ->                      // 1/speed sampled over the sub-segment → harmonic mean
                val fx = (s + (j + 0.5) / 4.0 * (e - s) - a) / d
                iv += 1.0 / speedAt(pts, fx)
            }
            // Output time is length over speed, so the mean of 1/speed keeps each step's duration
            // right. Speeds 0.5 and 2 give 0.8, not 1.25.
            val sp = (4.0 / iv).coerceIn(MIN, MAX)
            out.add(Triple(s, e, sp))
        }
        return out
    }

    /** Output duration of curved footage: the sum of each segment's length over its speed. */
    fun curvedLength(footageMs: Double, pts: List<List<Float>>): Double =
        curveSplit(0.0, footageMs, 0.0, footageMs, pts).sumOf { (s, e, sp) -> (e - s) / sp }
}
