package com.rentaro.core.plan

/** Export frame-rate cap. */
object ExportRates {
    /** Hard ceiling on any exported video's frame rate. */
    const val MAX_EXPORT_FPS = 60f

    /**
     * An exported video's playable frame rate: [fps] at or under the 60 ceiling exports
     * untouched. Above it, [fps] is divided by its rounded ratio to 60, rounded to 3
     * decimals and capped at 60.
     */
    fun playableFps(fps: Float): Float {
        // Written as a negation so NaN also returns unchanged.
        if (!(fps > MAX_EXPORT_FPS)) return fps
        // 119.88 gives divisor 2 and 59.94. 100 gives 2 and 50. 61 rounds to 1, and the minOf
        // below caps it at 60.
        val divisor = maxOf(1, Math.round(fps / MAX_EXPORT_FPS))
        return minOf(MAX_EXPORT_FPS, Math.round(fps / divisor * 1000f) / 1000f)
    }

    /**
     * The fps line read directly under the export slider, so the cap is explained where
     * the slider lives ("Fewer frames export faster and smaller." stays as its tail).
     */
    fun helpLine(fps: Float): String {
        // A zero or negative rate shows only the tail.
        if (fps <= 0f) return "Fewer frames export faster and smaller."
        // Rounded to 2 decimals before comparing, so 60.004 shows as 60 and is not treated as
        // above the ceiling.
        val early = Math.round(fps * 100f) / 100f
        return "Your video: ${fmt(early)} fps" +
            (if (early > MAX_EXPORT_FPS) ", Original exports at ${fmt(playableFps(early))} so it plays at normal speed"
            else "") +
            ". Fewer frames export faster and smaller."
    }

    /** "59.94" for fractional rates, "30" for whole ones. */
    private fun fmt(v: Float): String =
        if (v == kotlin.math.floor(v.toDouble()).toFloat()) v.toLong().toString() else v.toString()
}
