package com.rentaro.core.feedback

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The nine exit-feedback reasons and their copy. The keys identify the
 * chosen reason; `isReason` checks a key against this list.
 */
object ExitReasons {
    /**
     * Readable name of the pass for a `paymentType`: a `_4k` suffix is
     * ignored, subscriptions read as "Rentaro plan", and an empty or missing
     * type falls back to "Rentaro pass".
     */
    fun passName(paymentType: String?): String {
        // Stripping `_4k` first lets "week_pass_4k" and "subscription_…_4k" match the same
        // branches as their plain forms.
        val base = (paymentType ?: "").removeSuffix("_4k")
        return when {
            base == "week_pass" -> "Week Pass"
            base.startsWith("subscription_") -> "Rentaro plan"
            else -> {
                val name = base.removeSuffix("_month")
                // Only the first letter is raised, so "gold_month_4k" becomes "Gold pass" and
                // "gold_plus" becomes "Gold_plus pass".
                if (name.isNotEmpty()) name.replaceFirstChar { it.uppercaseChar() } + " pass" else "Rentaro pass"
            }
        }
    }

    /** Generic prompt used when a key has no hint of its own. */
    const val NO_REASON_HINT = "Anything else we should know? (optional)"

    /**
     * The end date as "d MMM" in Asia/Kolkata, or an empty string when the
     * timestamp can't be parsed.
     */
    fun endedWhen(iso: String): String = runCatching {
        // Instant.parse accepts only an ISO-8601 instant with "Z" or an offset, and anything else
        // throws. The pattern carries no year.
        Instant.parse(iso).atZone(ZoneId.of("Asia/Kolkata"))
            .format(DateTimeFormatter.ofPattern("d MMM", Locale("en", "IN")))
    }.getOrDefault("")

    /**
     * An unparsable end date drops the date, giving "Your Rentaro pass ended. Why didn't you get
     * another one?"
     */
    fun title(paymentType: String?, endedAt: String): String {
        val date = endedWhen(endedAt)
        val tail = if (date.isNotEmpty()) "ended on $date" else "ended"
        return "Your ${passName(paymentType)} $tail. Why didn't you get another one?"
    }

    data class Reason(val key: String, val label: String, val hint: String)

    /**
     * hintFor takes the first match, so keys must stay unique or a later duplicate's hint is never
     * shown.
     */
    val ALL = listOf(
        Reason("price", "Too expensive for me", "What price would have felt right?"),
        Reason("few_videos", "I don't make videos often enough", "How often do you post?"),
        Reason("one_project", "I only needed it for one project", "What was the project?"),
        Reason("accuracy", "Captions weren't accurate enough", "Which language, and what went wrong?"),
        Reason("missing", "Missing a style or feature I need", "What were you looking for?"),
        Reason("slow", "Exports were slow or failed", "What happened?"),
        Reason("other_app", "I'm using another app now", "Which app, and what does it do better?"),
        Reason("payment", "Paying again was a hassle", "What got in the way?"),
        Reason("other", "Something else", "Tell us in a line"),
    )

    /**
     * No key in ALL is null, so a null key is always false.
     */
    fun isReason(key: String?) = ALL.any { it.key == key }

    /** Fall back to the generic prompt for an unknown key. */
    fun hintFor(key: String?) =
        ALL.firstOrNull { it.key == key }?.hint ?: "Anything else we should know? (optional)"
}
