package com.rentaro.core.plan

/** "~N min" hint from the export loop's own pace. */
object ExportEta {
    /** Seconds of export left at [percent], given [elapsedMs] since its first progress
     * event. Null in the first seconds of a job (pace unreported) or when done. */
    fun leftSec(elapsedMs: Long, percent: Int): Long? =
        if (percent in 3..99 && elapsedMs > 0) elapsedMs * (100 - percent) / percent / 1000L
        else null

    /** Wait-shaped remainder ("~8 min", "<1 min", "~2 h"). */
    fun waitLabel(sec: Long): String = if (sec < 60) {
        "<1 min"
    } else {
        // Minutes round half up, so 150 s shows "~3 min". Under 60 s never reaches here.
        val min = Math.round(sec / 60.0)
        // From 90 min, hours round half up: 90 min shows "~2 h" and 150 min shows "~3 h".
        if (min >= 90) "~${Math.round(min / 60.0)} h" else "~$min min"
    }

    /** Label suffix for the preparing card, empty while the pace is unreported or under a minute. */
    fun suffix(elapsedMs: Long, percent: Int): String =
        leftSec(elapsedMs, percent)?.takeIf { it >= 60L }?.let { " · ${waitLabel(it)} left" } ?: ""
}
