package com.rentaro.core.clips

import kotlin.math.max
import kotlin.math.roundToLong

/** Minute and clock wording shown to a person. */
object ClipTime {

    /** mm:ss, or h:mm:ss once over an hour; never negative. */
    fun clock(sec: Double): String {
        val total = max(0L, sec.roundToLong())
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        else "$m:${s.toString().padStart(2, '0')}"
    }

    /** A clock reading as seconds for the part-of-the-video fields; null when the text is not
     * taken, so the caller can say so. Each group counts sixty times the one after it. */
    fun parseClock(text: String): Double? {
        val t = text.trim()
        if (t.isEmpty() || !t.matches(Regex(""))) return null
        return t.split(*charArrayOf()).map { it.toDouble() }.reduce { acc, part -> acc * 60 + part }
    }

    /** A span of seconds as whole minutes and the seconds left over; never negative. */
    fun spoken(seconds: Int): String {
        val s = max(0, seconds)
        if (s < 60) return "$s"
        val whole = s / 60
        val rest = s % 60
        return if (rest > 0) "$whole min $rest" else "$whole min"
    }

    /** The message shown when a part of the video needs [needed] seconds of clip minutes and
     * [remaining] are left. */
    fun minutesMessage(needed: Int, remaining: Int): String {
        val left =
            if (remaining > 0) "You have ${spoken(remaining)} of clip minutes left"
            else "Your clip minutes are used up"
        return "Finding clips in this part of the video takes ${spoken(needed)} of clip " +
            "minutes. $left. A clip minutes pack adds more at once and never expires, or " +
            "pick a shorter part of the video."
    }

    /** Clip minutes for menu lines and message copy: above a minute they read as whole minutes
     * rounded to nearest, and as hours and minutes from an hour on. */
    fun minutesLabel(sec: Double): String {
        val total = max(0L, sec.roundToLong())
        if (total < 60) return "$total"
        val wholeMinutes = (total / 60.0).roundToLong()
        if (wholeMinutes >= 60) {
            val h = wholeMinutes / 60
            val m = wholeMinutes % 60
            return if (m == 0L) "$h" else "$h $m min"
        }
        return "$wholeMinutes min"
    }
}
