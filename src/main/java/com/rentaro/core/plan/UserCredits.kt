package com.rentaro.core.plan

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// What the credits surfaces render: usage math plus the defensive
// expired-plan gating.

/** Parsed `users` row. */
data class UserCredits(
    val plan: String,               // qualified plan ('free' once the grant has expired)
    val rawPlan: String,            // raw plan column - for the "expired plan name" copy
    val planSource: String?,
    val planExpiresAt: String?,
    val planPricePaise: Int?,
    val wmCredits: Int,
    val sttSecondsUsed: Int,
    val sttWindowStart: String?,
    val exportSecondsUsed: Int,
    val exportWindowStart: String?,
    val renewsAt: String?,          // sub_current_period_end
    val subStatus: String?,         // sub_status
    val hasSubscription: Boolean,   // rzp_subscription_id present
    val onboardedAt: String?,
    val upiVpa: String?,
    val planPacks: List<PlanPack>,  // live plan packs
    /** AI seconds used in the current rolling 30-day window. */
    val aiSecondsUsed: Int = 0,
    val aiWindowStart: String? = null,
    /** AI pack seconds, never below 0. */
    val aiPackSeconds: Int = 0,
    /** 4K entitlement; [Plan4k.UNKNOWN] when the row does not carry it. */
    val plan4k: Plan4k = Plan4k.UNKNOWN,
) {
    val paid: Boolean get() = plan != "free"
    /**
     * Any remaining watermark credit lifts the watermark, even on a tier that keeps it.
     */
    val watermarkFree: Boolean get() = Tiers.isWatermarkFree(plan) || wmCredits > 0

    private val has4k: Boolean get() = plan4k == Plan4k.YES

    /** Whether 4K export is allowed for this plan, per [Tiers.canExport4k]. */
    val canExport4k: Boolean get() = Tiers.canExport4k(plan, plan4k)

    /** Remaining seconds, cap and reset time per meter. A null remaining
     *  value means the meter has no cap. A window older than 30 days has
     *  lapsed, so the full cap is available again. */
    fun usage(nowMs: Long): Usage {
        val transcribeCap = Tiers.sttLimitFor(plan, planSource, planPricePaise, has4k)
        val transcribeCapEff = PlanPacks.withPacks(transcribeCap, planPacks, true)
        val tStart = parseTime(sttWindowStart)
        val tNum: Int? = when {
            // A cap of 0 or below means the meter is uncapped, so remaining is null rather than 0.
            transcribeCapEff <= 0 -> null
            // 2_592_000_000 ms is 30 days (30 × 24 × 3600 × 1000). The window has lapsed only when
            // strictly more than that has passed, so the full cap returns and earlier usage is
            // ignored.
            tStart != null && nowMs - tStart > 2_592_000_000L -> transcribeCapEff
            else -> maxOf(0, transcribeCapEff - sttSecondsUsed)
        }
        val tReset = tStart?.takeIf { nowMs - it <= 2_592_000_000L }?.let { it + 2_592_000_000L }

        val unlimited = Tiers.exportsUnlimited(plan)
        // Unlimited plans start from a base of 0. Unless the packs lift the effective cap above 0,
        // the export meter reads as uncapped.
        val exportCapBase = if (unlimited) 0 else Tiers.exportLimitFor(plan, planSource, has4k)
        val exportCapEff = PlanPacks.withPacks(exportCapBase, planPacks, false)
        val eStart = parseTime(exportWindowStart)
        val eExpired = eStart != null && nowMs - eStart > 2_592_000_000L
        val eNum: Int? = when {
            exportCapEff <= 0 -> null
            eExpired -> exportCapEff
            else -> maxOf(0, exportCapEff - exportSecondsUsed)
        }
        // The reset time is reported only while the window is still live. A lapsed or missing
        // window gives null.
        val eReset = if (eStart != null && !eExpired) eStart + 2_592_000_000L else null

        // The AI cap adds no packs. Pack seconds are passed to Usage separately as aiPackSeconds.
        val aiCap = Tiers.aiLimitFor(plan, planSource)
        val aiStart = parseTime(aiWindowStart)
        val aiExpired = aiStart != null && nowMs - aiStart > 2_592_000_000L
        val aiNum: Int? = when {
            aiCap <= 0 -> null
            aiExpired -> aiCap
            else -> maxOf(0, aiCap - aiSecondsUsed)
        }
        val aiReset = if (aiStart != null && !aiExpired) aiStart + 2_592_000_000L else null

        return Usage(
            tNum, transcribeCapEff, tReset,
            eNum, exportCapEff, eReset,
            aiCap, aiNum, aiPackSeconds, aiReset,
        )
    }

    /** For helpers that need the export ceiling alone. */
    fun exportCeilingSeconds(): Int = Tiers.exportLimitFor(plan, planSource, has4k)

    companion object {
        // The same nowMs judges both grant expiry and pack liveness, so both checks agree on one
        // instant.
        fun fromRow(row: JsonObject, nowMs: Long): UserCredits {
            // Defensive gate: an expired grant qualifies to the free fallback
            // locally and drops the plan source; rawPlan keeps the column value.
            val rawPlan = row.str("plan") ?: "free"
            val expired = PlanExpiry.isGrantExpired(
                row.str("plan_expires_at"),
                row.str("rzp_subscription_id"),
                row.str("sub_status"),
                nowMs,
            )
            // An expired grant drops the source as well as the plan, so the tier lookups in
            // usage() see a plain free row.
            val planSource = if (expired) null else row.str("plan_source")
            val plan = if (expired) "free" else rawPlan

            return UserCredits(
                plan = plan,
                rawPlan = rawPlan,
                planSource = planSource,
                planExpiresAt = row.str("plan_expires_at"),
                planPricePaise = row.int("plan_price_paise"),
                wmCredits = row.int("wm_credits") ?: 0,
                sttSecondsUsed = row.int("stt_seconds_used") ?: 0,
                sttWindowStart = row.str("stt_window_start"),
                exportSecondsUsed = row.int("export_seconds_used") ?: 0,
                exportWindowStart = row.str("export_window_start"),
                renewsAt = row.str("sub_current_period_end"),
                subStatus = row.str("sub_status"),
                hasSubscription = row.str("rzp_subscription_id") != null,
                onboardedAt = row.str("onboarded_at"),
                upiVpa = row.str("upi_vpa"),
                planPacks = PlanPacks.live(row["plan_packs"], nowMs),
                aiSecondsUsed = row.int("ai_seconds_used") ?: 0,
                aiWindowStart = row.str("ai_window_start"),
                aiPackSeconds = maxOf(0, row.int("ai_pack_seconds") ?: 0),
                // A missing column → UNKNOWN; true → YES; false → NO;
                // any other value → BEFORE.
                plan4k = when {
                    // Checking for the key first tells an absent column apart from a JSON null. A
                    // null value has no boolean, so it falls through to BEFORE.
                    !row.containsKey("plan_4k") -> Plan4k.UNKNOWN
                    (row["plan_4k"] as? JsonPrimitive)?.booleanOrNull == true -> Plan4k.YES
                    (row["plan_4k"] as? JsonPrimitive)?.booleanOrNull == false -> Plan4k.NO
                    else -> Plan4k.BEFORE
                },
            )
        }

        /** Parses a body holding either the row object or an array of rows
         *  (the first one is taken); null for no row or an unparsable body. */
        fun parseRow(text: String): JsonObject? {
            // Malformed JSON, or a first array element that is not an object, throws inside
            // runCatching and yields null. An empty array also yields null.
            return runCatching {
                val element = Json.parseToJsonElement(text)
                when (element) {
                    is JsonArray -> element.firstOrNull()?.jsonObject
                    is JsonObject -> element
                    else -> null
                }
            }.getOrNull()
        }

        private fun bool(row: JsonObject, k: String): Boolean? = row[k]?.jsonPrimitive?.booleanOrNull

        private fun JsonObject.str(key: String): String? {
            val el = this[key] ?: return null
            if (el is JsonNull) return null
            return (el as? JsonPrimitive)?.contentOrNull
        }

        // Numbers may arrive as JSON numbers or as numeric strings.
        private fun JsonObject.int(key: String): Int? {
            val el = this[key] ?: return null
            val p = el as? JsonPrimitive ?: return null
            // Fractions are truncated, so 90.9 or "90.9" becomes 90. Values beyond the Int range
            // clamp to Int.MAX_VALUE or Int.MIN_VALUE.
            return p.doubleOrNull?.toInt() ?: p.contentOrNull?.toDoubleOrNull()?.toInt()
        }
    }
}
