/*
 * Finds speech regions from per-frame loudness. FrameEnergy turns a sample stream into one RMS
 * value per 20 ms frame, and regions thresholds those values. It then merges close runs, drops
 * short ones and pads the rest into millisecond spans.
 */
package com.rentaro.media.audio

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object EnergyVad {
    const val FRAME_MS = 20
    private const val MIN_DUR = 120L
    private const val MERGE_GAP = 220L
    private const val PAD = 60L

    /**
     * The threshold sits 15% of the way from the 10th to the 95th percentile energy, so quiet 0.01
     * and peak 0.21 give 0.04. If every frame is equal, no frame exceeds it and the result is
     * empty.
     */
    fun regions(energy: FloatArray): List<SpeechRegion> {
        val n = energy.size
        if (n < 2) return emptyList()
        val sorted = energy.copyOf().also { it.sort() }
        fun pct(p: Double): Double = sorted[min(n - 1, max(0, floor(p * n).toInt()))].toDouble()
        val quiet = pct(0.10)
        val peak = pct(0.95)
        val th = quiet + (peak - quiet) * 0.15

        var start = -1
        val raw = ArrayList<LongArray>()
        // Running to n inclusive closes a run that is still open at the last frame.
        for (i in 0..n) {
            val on = i < n && energy[i] > th
            if (on && start < 0) start = i
            else if (!on && start >= 0) {
                raw.add(longArrayOf(start * FRAME_MS.toLong(), i * FRAME_MS.toLong()))
                start = -1
            }
        }
        val merged = ArrayList<LongArray>()
        for (r in raw) {
            val last = merged.lastOrNull()
            if (last != null && r[0] - last[1] <= MERGE_GAP) last[1] = r[1]
            else merged.add(r.copyOf()) // each region owns its array — never the shared `raw` row
        }
        // Merged gaps all exceed 220 ms, so 60 ms of padding on each side never makes neighbours
        // overlap.
        val total = n * FRAME_MS.toLong()
        return merged.filter { it[1] - it[0] >= MIN_DUR }
            .map { SpeechRegion(max(0L, it[0] - PAD), min(total, it[1] + PAD)) }
    }

    /** Root-mean-square energy per FRAME_MS frame, fed live as samples stream through. */
    class FrameEnergy(sampleRate: Int) {
        /**
         * At 16000 Hz a frame is 320 samples, and a trailing partial frame is never emitted.
         */
        private val frameLen = max(1, (sampleRate * FRAME_MS / 1000.0).roundToInt())
        private var acc = 0.0
        private var fill = 0
        private var values = FloatArray(1024)
        private var size = 0

        fun add(x: Float) {
            acc += x.toDouble() * x
            fill++
            if (fill == frameLen) {
                if (size == values.size) values = values.copyOf(size shl 1)
                values[size++] = sqrt(acc / frameLen).toFloat()
                acc = 0.0
                fill = 0
            }
        }

        fun energies(): FloatArray = values.copyOf(size)
    }
}
