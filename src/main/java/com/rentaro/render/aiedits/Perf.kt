package com.rentaro.render.aiedits

import android.os.SystemClock
import android.util.Log

/**
 * Counters of the edits renderer: why the fast footage path was refused ([no], by code) and the
 * paint time ([paint]). Logged under the RentaroPerf tag, at most every two seconds, when enabled.
 */
class Perf(private val name: String = "edits") {
    private val refused = HashMap<Int, Int>()
    private var lastDetail: String? = null
    private var paints = 0
    private var paintNs = 0L
    private var loggedAt = 0L

    /** The fast path was refused with [code]; [detail] names what was being checked. */
    @Synchronized
    fun no(code: Int, detail: String? = null) {
        refused[code] = (refused[code] ?: 0) + 1
        if (detail != null) lastDetail = detail
        maybeLog()
    }

    /** One frame painted in [ns]. */
    @Synchronized
    fun paint(ns: Long) {
        paints++
        paintNs += ns
        maybeLog()
    }

    @Synchronized
    fun line(): String =
        "$name: $paints painted, ${if (paints > 0) paintNs / paints / 1000 else 0} µs each; refused " +
            refused.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}x${it.value}" } +
            (lastDetail?.let { " (last: $it)" } ?: "")

    private fun maybeLog() {
        val t = SystemClock.uptimeMillis()
        if (t - loggedAt < 2_000) return
        loggedAt = t
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, line())
    }

    private companion object {
        const val TAG = "RentaroPerf"
    }
}
