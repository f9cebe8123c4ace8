/*
 * Chooses export pixel sizes. effectiveQuality caps a request above 1080 at 1080 unless the
 * source's long edge reaches 3800, longCap and lower map quality steps, and dims fits a ratio
 * inside a long-edge cap.
 */
package com.rentaro.core.plan

import kotlin.math.floor

object ExportSize {
    const val MIN_4K_SOURCE_LONG_EDGE: Int = 3800

    fun effectiveQuality(asked: Int, srcW: Int, srcH: Int, may4k: Boolean?): Int {
        if (asked <= 1080) return asked
        // A null may4k does not block 4K; only false does.
        return if (srcW.coerceAtLeast(srcH) < MIN_4K_SOURCE_LONG_EDGE || may4k == false) 1080 else asked
    }

    fun longCap(quality: Int): Int = when {
        quality > 1080 -> 3840
        quality >= 1080 -> 1920
        else -> 1280
    }

    fun lower(quality: Int): Int? = when {
        quality > 1080 -> 1080
        quality >= 1080 -> 720
        else -> null
    }

    fun dims(ratio: Double, longCap: Int): Pair<Int, Int> {
        var w: Int
        var h: Int
        if (ratio >= 1) {
            w = longCap
            h = jsRound(w / ratio)
        } else {
            h = longCap
            w = jsRound(h * ratio)
        }
        // Forces even sizes, so 1079 becomes 1078.
        w -= w % 2
        h -= h % 2
        return Pair(maxOf(2, w), maxOf(2, h))
    }

    private fun jsRound(x: Double): Int = floor(x + 0.5).toInt()
}
