package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Per-frame face geometry, time in ms. Packed as parallel lists; queried by
 * binary search + linear interpolation.
 */
@Serializable
data class FaceTrack(
    val v: Int = 1,
    val t: List<Double> = emptyList(),
    val cx: List<Double> = emptyList(),
    val headTop: List<Double> = emptyList(),
    val faceTop: List<Double> = emptyList(),
    val faceBottom: List<Double> = emptyList(),
    val aspect: Double? = null,
) {
    data class Box(val cx: Double, val headTop: Double, val faceTop: Double, val faceBottom: Double)

    /** Interpolated geometry at tMs, or null if outside coverage. */
    fun at(tMs: Double): Box? {
        if (t.isEmpty()) return null
        /**
         * Before the first sample, hold it within MAX_GAP_MS.
         */
        if (tMs <= t[0]) return if (t[0] - tMs <= MAX_GAP_MS) pick(0) else null
        if (tMs >= t[t.size - 1]) return if (tMs - t[t.size - 1] <= MAX_GAP_MS) pick(t.size - 1) else null
        // binary search bracketing pair
        var lo = 0; var hi = t.size - 1
        /**
         * Invariant: t[lo] <= tMs < t[hi], so t must be ascending.
         */
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            if (t[mid] <= tMs) lo = mid else hi = mid
        }
        // A gap longer than twice MAX_GAP_MS is not interpolated across.
        // Snap to the nearer real sample, and fall back to null outside the tolerance.
        if (t[hi] - t[lo] > MAX_GAP_MS * 2) {
            // A tie goes to lo.
            val near = if (tMs - t[lo] <= t[hi] - tMs) lo else hi
            return if (kotlin.math.abs(t[near] - tMs) <= MAX_GAP_MS) pick(near) else null
        }
        /**
         * The 1 ms floor keeps duplicate timestamps from dividing by zero. Example: samples at
         * 1000 and 1200 with tMs 1100 give f = 0.5.
         */
        val f = (tMs - t[lo]) / maxOf(1.0, t[hi] - t[lo])
        fun mix(a: List<Double>) = a[lo] + (a[hi] - a[lo]) * f
        return Box(mix(cx), mix(headTop), mix(faceTop), mix(faceBottom))
    }

    /**
     * The geometry lists must be as long as t.
     */
    private fun pick(i: Int) = Box(cx[i], headTop[i], faceTop[i], faceBottom[i])

    companion object {
        /** Tolerance for holding the nearest sample when no interpolation applies. */
        const val MAX_GAP_MS = 400.0
    }
}
