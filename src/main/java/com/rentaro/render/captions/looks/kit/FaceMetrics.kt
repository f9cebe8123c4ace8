package com.rentaro.render.captions.looks.kit

/**
 * Per-face metrics. `w` maps glyph strings to advances; `byCp` indexes the same advances by the
 * first code point of each non-empty key.
 */
data class FaceMetrics(
    val upm: Double,
    val asc: Double,
    val desc: Double,
    val cap: Double,
    val xh: Double,
    val w: Map<String, Double>,
    val scripts: Map<String, Double>,
    val rupee: Boolean,
) {
    /**
     * Built once on first read; a later key with the same first code point overwrites an earlier
     * one.
     */
    internal val byCp: Map<Int, Double> by lazy {
        val m = HashMap<Int, Double>(w.size shl 1)
        for ((k, v) in w) {
            // Empty keys are skipped because codePointAt(0) would throw on them.
            if (k.isEmpty()) continue
            m[k.codePointAt(0)] = v
        }
        m
    }
}
