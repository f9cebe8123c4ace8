package com.rentaro.core.edit

/**
 * Marker set ops on integer milliseconds: merge, dedup, sort, de-clump.
 */
object Markers {
    /** Maximum number of markers returned by [add]. */
    const val MAX = 200

    /** Rounds the new offsets to ms, merges them into [markers], and drops any
     *  marker less than 60 ms after its predecessor in the merged list; at most [MAX] kept. */
    fun add(markers: List<Long>, outs: List<Double>): List<Long> {
        // floor(x + 0.5): round half up to whole ms.
        val newOffsets = outs.map { Math.floor(it + 0.5).toLong() }
        // Merge, dedup exact ms repeats, then sort.
        val merged = (markers + newOffsets).distinct().sorted()
        // MIN-GAP de-clump: drop a marker < 60 ms after the previous merged one.
        val declumped = ArrayList<Long>()
        for ((i, t) in merged.withIndex()) {
            // The gap is measured from the previous merged marker, not the last kept one. For 0,
            // 50, 100 only 0 survives, because 50 and 100 are each 50 ms after their predecessor.
            if (i == 0 || t - merged[i - 1] >= 60L) {
                declumped.add(t)
            }
        }
        // The cap applies after de-clumping, keeping the earliest MAX markers.
        return declumped.take(MAX)
    }
}
