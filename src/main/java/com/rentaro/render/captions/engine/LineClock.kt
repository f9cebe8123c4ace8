/*
 * Maps a playback time in ms to a caption line, widening each line's window by leadMs before and
 * tailMs after; indexAt relies on lines being sorted by startMs.
 */
package com.rentaro.render.captions.engine

import com.rentaro.core.model.ResolvedLine

class LineClock(lines: List<ResolvedLine>, private val leadMs: Long = 80, private val tailMs: Long = 120) {
    private val starts = LongArray(lines.size) { lines[it].startMs - leadMs }
    private val ends = LongArray(lines.size) { lines[it].endMs + tailMs }
    val size = lines.size

    fun indexAt(tMs: Double): Int {
        // largest i with starts[i] <= tMs
        var lo = 0; var hi = starts.size - 1; var ans = -1
        while (lo <= hi) { val mid = (lo + hi) ushr 1; if (starts[mid] <= tMs) { ans = mid; lo = mid + 1 } else hi = mid - 1 }
        if (ans < 0) return -1
        // earliest of the (up to four) lines ending at ans whose window contains tMs
        var hit = -1
        var i = ans
        // Checks at most four lines downward, and the lowest matching index wins: with starts
        // 920,1870 and ends 2120,3120, t=2000 returns 0.
        while (i >= 0 && i >= ans - 3) { if (tMs <= ends[i] && starts[i] <= tMs) hit = i; i -= 1 }
        return hit
    }
    fun start(i: Int) = starts[i] + leadMs
    fun windowStart(i: Int) = starts[i].toDouble()
    fun windowEnd(i: Int) = ends[i].toDouble()
}
