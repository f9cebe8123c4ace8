/*
 * Decides whether an export may go ahead against a user's credits and writes the text shown when
 * it may not. check works out the seconds needed, tests the export ceiling and then the AI-minute
 * balance, and returns the first refusal or Ok. A null credits object skips both tests, and plan
 * "premiere" is exempt from both. The other functions format messages, durations and dates, and
 * each can be called on its own.
 */
package com.rentaro.core.plan

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

object ExportRules {
    sealed interface Verdict {
        /**
         * aiLow marks an AI balance that falls short by no more than 30 seconds, which check still
         * lets through.
         */
        data class Ok(val exportSeconds: Int, val aiSeconds: Int, val aiLow: Boolean = false) : Verdict

        data class ExportMinutes(
            val message: String,
            val fairUse: Boolean,
            val needed: Int,
            val remaining: Int,
            val limit: Int,
        ) : Verdict

        data class AiMinutes(
            val message: String,
            val needed: Int,
            val remaining: Int,
            val pack: String,
        ) : Verdict
    }

    fun check(
        credits: UserCredits?,
        durationSec: Double,
        width: Int,
        height: Int,
        aiLook: Boolean,
        nowMs: Long,
    ): Verdict {
        val exportNeeded = Tiers.exportSecondsFor(durationSec, width, height)
        // AI minutes are charged for the same number of seconds as the export, or none without
        // aiLook.
        val aiNeeded = if (aiLook) exportNeeded else 0
        val user = credits ?: return Verdict.Ok(exportNeeded, aiNeeded)

        val usage = user.usage(nowMs)
        val limit = PlanPacks.withPacks(user.exportCeilingSeconds(), user.planPacks, false)
        // A limit of zero or less means no export ceiling applies.
        if (limit > 0 && user.plan != "premiere") {
            // The export window lasts 30 days from its start.
            val start = parseTime(user.exportWindowStart)
            // A null start never counts as expired and gives no refill date.
            val expired = start != null && nowMs - start > 2_592_000_000L
            // Example: limit 600 and used 450 leave 150; once the window has ended, the full 600
            // is available again.
            val remaining = if (expired) limit else maxOf(0, limit - user.exportSecondsUsed)
            if (remaining < exportNeeded) {
                val openUntil = start?.takeIf { !expired }
                    ?.let { it + 2_592_000_000L }
                // Plans with unlimited exports get the fair-use wording instead of a count of
                // minutes.
                val fairUse = Tiers.exportsUnlimited(user.plan)
                return Verdict.ExportMinutes(
                    exportMinutesMessage(fairUse, exportNeeded, remaining, limit, refillsAtMs = openUntil),
                    fairUse,
                    exportNeeded,
                    remaining,
                    limit,
                )
            }
        }
        if (aiLook && user.plan != "premiere") {
            val left = usage.aiSecondsLeft
            // Without a reported AI balance, the AI check is skipped.
            if (left != null) {
                // Up to 30 seconds of shortfall is tolerated. With 100 left, a need of 135 is
                // refused and the pack is sized for 35 seconds, while a need of 120 passes and is
                // flagged low below.
                if (left + 30 < aiNeeded) {
                    return Verdict.AiMinutes(
                        aiMinutesMessage(aiNeeded, left, usage.aiResetsAtMs),
                        aiNeeded,
                        left,
                        Tiers.packFor(aiNeeded - left).type,
                    )
                }
                if (left < aiNeeded) return Verdict.Ok(exportNeeded, aiNeeded, aiLow = true)
            }
        }
        return Verdict.Ok(exportNeeded, aiNeeded)
    }

    fun exportMinutesMessage(
        fairUse: Boolean,
        needed: Int,
        remaining: Int,
        limit: Int,
        refillsAtMs: Long?,
    ): String {
        // Without a refill time, the refill clause is left out.
        val date = refillsAtMs?.let { dayMonth(it) }
        return if (fairUse) {
            val soft = fairUseLabel()
            val size = spokenDuration(limit)
            "Exports on your plan are unlimited under fair use: up to $soft exports of every caption minute a month ($size). This account has reached it" + (if (date == null) "" else ", and it refills on $date") + ". A bigger plan raises it at once, or write to us if this is a mistake."
        } else {
            val have = if (remaining > 0) "${spokenDuration(remaining)} of export time is left" else "Your export minutes are used up"
            val it = spokenDuration(needed)
            "This export needs $it. $have on your plan" + (if (date == null) "" else ", and it refills on $date") + ". A bigger plan has more minutes, starting at once."
        }
    }

    /**
     * Prints the fair-use multiple without a trailing .0 when it is whole; here it prints 2.5.
     */
    private fun fairUseLabel(): String = 2.5.let { value ->
        if (value == floor(value)) value.toInt().toString() else value.toString()
    }

    fun aiMinutesMessage(needed: Int, remaining: Int, refillsAtMs: Long?): String {
        val date = refillsAtMs?.let { dayMonth(it) }
        val have = if (remaining > 0) "${spokenDuration(remaining)} of AI minutes is left" else "Your AI minutes are used up"
        val extra = spokenDuration(needed)
        val whenText = if (date != null) " (your plan's AI minutes refill on $date)" else ""
        return "This video uses an AI Edit, and its export needs $extra of AI minutes. $have$whenText. An AI minutes pack adds more at once and never expires, or switch to a caption template to export with caption minutes only."
    }

    /**
     * Negative input shows as 0; 45 gives "45 s", 120 gives "2 min" and 125 gives "2 min 5 s".
     */
    fun spokenDuration(seconds: Int): String {
        val safe = if (seconds < 0) 0 else seconds
        if (safe < 60) return "$safe s"
        val m = safe / 60
        val s = safe % 60
        return if (s == 0) "$m min" else "$m min $s s"
    }

    /**
     * Spelled out with plurals: 0 gives "0 seconds" and 61 gives "1 minute 1 second".
     */
    fun spokenMinSec(seconds: Int): String {
        val safe = if (seconds < 0) 0 else seconds
        val m = safe / 60
        val s = safe % 60
        val minutes = "$m minute" + if (m == 1) "" else "s"
        val secs = "$s second" + if (s == 1) "" else "s"
        return when {
            m == 0 -> secs
            s == 0 -> minutes
            else -> "$minutes $secs"
        }
    }

    /**
     * Day and short month in the JVM's default time zone, with a new formatter built on each call.
     */
    fun dayMonth(ms: Long): String {
        val formatter = SimpleDateFormat("d MMM", Locale.forLanguageTag("en-IN"))
        return formatter.format(Date(ms))
    }

    fun minLabel(seconds: Int): String {
        // rint rounds halves to even, so 90 s and 150 s both give "2 min", and anything from 0 to
        // 30 s reads "Unlimited".
        val min = Math.rint(seconds / 60.0).toInt()
        return if (min == 0) "Unlimited" else "$min min"
    }
}
