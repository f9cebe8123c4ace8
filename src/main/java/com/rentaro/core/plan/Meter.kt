/*
 * Turns seconds left and a limit into a MeterReading with clamped percentages, a tone and a label.
 * formatMinSec floors its input, maps negative or non-finite values to 0, and pads seconds only
 * when minutes are shown.
 */
package com.rentaro.core.plan

import kotlin.math.floor

object Meter {
    fun formatMinSec(seconds: Number): String {
        val whole = floor(seconds.toDouble()).let { if (it.isFinite()) it else 0.0 }
        val total = maxOf(0.0, whole).toLong()
        val m = total / 60
        val s = (total % 60).toString().padStart(2, '0')
        if (m == 0L) return "${total % 60}s"
        if (total % 60 == 0L) return "${m}m"
        return "${m}m ${s}s"
    }

    fun reading(leftSeconds: Int?, limitSeconds: Int?): MeterReading? {
        if (leftSeconds == null || limitSeconds == null || limitSeconds <= 0) return null
        val left = maxOf(0, leftSeconds)
        // Example: 90 left of 600 gives 15% left, 85% used, tone LOW and the label "1m 30s / 10m".
        val pctLeft = minOf(100f, maxOf(0f, left.toFloat() / limitSeconds.toFloat() * 100f))
        val tone = when {
            left <= 0 -> MeterTone.EMPTY
            left < 180 -> MeterTone.LOW
            else -> MeterTone.OK
        }
        return MeterReading(
            left = left,
            limit = limitSeconds,
            pctUsed = 100f - pctLeft,
            pctLeft = pctLeft,
            tone = tone,
            label = "${formatMinSec(left)} / ${formatMinSec(limitSeconds)}",
        )
    }
}
