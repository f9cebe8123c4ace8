package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.ResolvedLine

/**
 * Linger windows: line `k` shows `[from, until)`. A line holds at least [minMs] after
 * its start and, when the gap to its successor is at most [bridgeMs], holds until the
 * successor starts; it never overlaps the next line.
 */
class ShowTimes(lines: List<ResolvedLine>, minMs: Double = 920.0,
                bridgeMs: Double = 150.0, tailMs: Double = 0.0) {
    val size = lines.size
    val from = DoubleArray(size) { lines[it].startMs.toDouble() }
    val until: DoubleArray
    val holdEnd = DoubleArray(size)
    init {
        until = DoubleArray(size)
        for (i in 0 until size) {
            val end = lines[i].endMs
            // The line shows for at least minMs, and always ends at least 0.5 ms past its own end.
            // Example: start 1000, end 1200, minMs 920 gives 1920.
            val minEnd = maxOf(end + 0.5, from[i] + minMs)
            val gap = (if (i + 1 < size) from[i + 1] else Double.MAX_VALUE) - end
            // A gap of at most bridgeMs, or an overlap, holds the line until the next start.
            // Example: next at 1300 is a gap of 100, so it holds to 1300.
            val hold = if (gap <= bridgeMs) (if (i + 1 < size) from[i + 1] else Double.MAX_VALUE) else minEnd
            val h = minOf(hold, if (i + 1 < size) from[i + 1] else Double.MAX_VALUE)
            holdEnd[i] = h
            // The tail past the hold end never reaches the next line's start.
            until[i] = minOf(h + tailMs, if (i + 1 < size) from[i + 1] else Double.MAX_VALUE)
        }
    }
    /** Owner index at time [t]: latest line with `from < t < until`, else `-1`. */
    fun at(t: Double): Int {
        var best = -1; var lo = 0; var hi = size - 1
        // Binary search needs `from` sorted ascending. A line only owns times strictly after its
        // start.
        while (lo <= hi) { val m = (lo + hi) ushr 1; if (from[m] < t) { best = m; lo = m + 1 } else hi = m - 1 }
        return if (best >= 0 && t < until[best]) best else -1
    }
}
