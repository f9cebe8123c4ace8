package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.TWord

// Maps a time to the phrase on screen.
class PhraseClock(
    val phrases: List<Phrase>,
    // a word's entrance leads its onset by this
    val leadMs: Double = 36.0,
    // a phrase that does not continue leaves this long before the next one starts
    gapMs: Double = 163.0,
) {
    val size = phrases.size
    /**
     * Every phrase needs at least one word; first() throws on an empty one.
     */
    val from = DoubleArray(size) { phrases[it].words.first().startMs - leadMs }
    val until = DoubleArray(size)

    init {
        // Example: if the next phrase's first word starts at 1000 ms, its from is 964, so a
        // non-continuing phrase leaves at min(964, 837) = 837, leaving the screen blank until 964.
        for (i in 0 until size) {
            // the last phrase lingers 4 s past its last word
            until[i] = if (i + 1 >= size) phrases[i].words.last().endMs + 4_000.0
            // a continuing phrase leaves exactly when its successor enters
            else if (phrases[i].continues) from[i + 1]
            else minOf(from[i + 1], phrases[i + 1].words.first().startMs - gapMs)
        }
    }

    /** the phrase on screen at [t], or -1 during the off-screen gap */
    fun at(t: Double): Int {
        var lo = 0
        var hi = size - 1
        var found = -1
        // This search is correct only while from is non-decreasing across phrases.
        while (lo <= hi) {                          // last phrase from[i] <= t
            val mid = (lo + hi) ushr 1
            if (from[mid] <= t) {
                found = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        return if (found >= 0 && t < until[found]) found else -1
    }

    /** entrance time of a word */
    fun enter(w: TWord): Double =
        w.startMs.toDouble() - leadMs
}
