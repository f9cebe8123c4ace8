package com.rentaro.core.plan

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Pass-pack and rollover rules: parsing the packs value, picking live packs and rendering their row copy.
 * Pure functions (JsonElement, epoch-ms now; the date formatter is injected).
 */
object PlanPacks {
    /** Largest share of the new pass's minutes that can carry over. */
    const val ROLLOVER_SHARE: Double = 0.5

    /** Carry window after an active pass ends (days). */
    const val ROLLOVER_DAYS: Int = 7
    const val ROLLOVER_SOURCE = "rollover"
    /**
     * 30 days in ms (2,592,000,000). The Long literal keeps the product from overflowing Int.
     */
    const val WINDOW_MS: Long = 30L * 24 * 60 * 60 * 1000
    const val DAY: Long = 86_400_000L

    /** Trust-copy rule shown wherever Carry-over minutes are explained. */
    const val ROLLOVER_LINE =
        "Unused caption minutes carry over when you buy your next pass before this one ends or within 7 days of it (up to half of the new pass's minutes)."

    /** A pack entry's numeric seconds: a JSON number or a numeric string, rounded; 0 when missing or
     *  not positive. */
    private fun JsonElement?.toIntOrZero(): Int {
        val p = this as? JsonPrimitive ?: return 0
        val n = p.doubleOrNull ?: p.contentOrNull?.toDoubleOrNull()
        // 59.6 rounds to 60. Zero, negative and non-numeric values all give 0.
        return if (n != null && n > 0) Math.round(n).toInt() else 0
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Parse the raw packs value into packs. Tolerant of a JSON-encoded string; entries without a
     *  parseable `until` are skipped. */
    fun parse(raw: JsonElement?): List<PlanPack> {
        if (raw == null || raw is JsonNull) return emptyList()
        val arr = when (raw) {
            is JsonArray -> raw
            is JsonPrimitive -> runCatching { Json.parseToJsonElement(raw.content) as JsonArray }.getOrNull() ?: return emptyList()
            else -> return emptyList()
        }
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val until = o.str("until") ?: ""
            // Dropping entries here means a parsed pack's untilMs never falls back to 0.
            if (parseTime(until) == null) return@mapNotNull null
            PlanPack(
                plan = o.str("plan") ?: "starter",
                source = o.str("source"),
                stt = o["stt"].toIntOrZero(),
                exp = o["exp"].toIntOrZero(),
                until = until,
                ref = o.str("ref"),
            )
        }
    }

    /** Only packs still carrying minutes and not yet expired, soonest-expiring first. [nowMs] is epoch ms. */
    fun live(raw: JsonElement?, nowMs: Long): List<PlanPack> =
        parse(raw).filter { it.untilMs > nowMs && (it.stt > 0 || it.exp > 0) }.sortedBy { it.untilMs }

    /**
     * Sums only the chosen field (captions when stt, else export). An empty list gives 0.
     */
    fun seconds(packs: List<PlanPack>, stt: Boolean): Int = packs.fold(0) { a, p -> a + if (stt) p.stt else p.exp }

    /** A base limit plus the packs' seconds. A non-positive limit is returned unchanged. */
    fun withPacks(limit: Int, packs: List<PlanPack>, stt: Boolean): Int {
        // Packs never turn a zero or negative limit into a positive one.
        if (limit <= 0) return limit
        return limit + seconds(packs, stt)
    }

    /** One-line row copy for a live pack ("N min of captions left from your earlier Starter month, used
     *  first, until May 5"). [fmtDay] renders the epoch-ms expiry as a short display date. */
    fun line(p: PlanPack, fmtDay: (Long) -> String): String {
        // A "week_pass" source overrides the plan name. Plan "editor" reads "Editor month".
        val planName = if (p.source == "week_pass") "Week Pass" else p.plan.replaceFirstChar { it.uppercase() } + " month"
        // 125 gives "2 min 5 s", 120 gives "2 min", 45 gives "45 s".
        fun mins(s: Int) = if (s >= 60) "${s / 60} min${if (s % 60 != 0) " ${s % 60} s" else ""}" else "$s s"
        val bits = listOf(
            if (p.stt > 0) "${mins(p.stt)} of captions" else "",
            if (p.exp > 0) "${mins(p.exp)} of export" else "",
        ).filter { it.isNotEmpty() }.joinToString(" and ")
        return when (p.source) {
            // Rollover copy reports caption seconds only. Export seconds aren't shown.
            ROLLOVER_SOURCE -> "${mins(p.stt)} of captions carried over from your last pass, used first, until ${fmtDay(p.untilMs)}"
            "video_pack" -> "$bits left from your video pack, until ${fmtDay(p.untilMs)}"
            else -> "$bits left from your earlier $planName, used first, until ${fmtDay(p.untilMs)}"
        }
    }
}
