package com.rentaro.media.audio

import kotlin.math.sqrt

/**
 * Loudness policy for STT cuts: a gain toward a target RMS, limited by the available headroom.
 */
object SttLoudness {

    /** Target RMS of the scaled speech (~ -18 dBFS). */
    private const val TARGET_RMS = 0.12

    /**
     * Gain (>= 1) for a speech region: toward [TARGET_RMS] from the measured [sumSq] over [n]
     * samples, but clamped by the headroom left by the [peak] magnitude (and at most 16x).
     * An empty read (`n == 0`) or a silent take (`peak ~ 0`) yields gain 1, as does any gain
     * of at most 1.05.
     */
    fun gain(peak: Float, sumSq: Double, n: Long): Float {
        if (n == 0L || peak < 1e-4f) return 1f
        val rms = sqrt(sumSq / n)
        val wantGain = if (rms > 1e-6) TARGET_RMS / rms else 1.0
        // 0.97 keeps the scaled peak just under full scale; for example, peak 0.5 allows at most
        // 1.94x.
        val ceiling = minOf(0.97 / peak.toDouble(), 16.0)
        val g = minOf(wantGain, ceiling)
        // Gains up to 1.05 count as no change.
        return if (g <= 1.05) 1f else g.toFloat()
    }
}
