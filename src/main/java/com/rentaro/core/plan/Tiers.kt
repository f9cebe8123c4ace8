/*
 * Holds the plan and pack catalogue as lookup maps and lists, and resolves a user's caption,
 * export and AI allowances from plan key, plan source, price paid and 4K flag. A "week_pass"
 * source replaces the per-plan value in every resolver that checks it, and a truthy 4K flag on a
 * paid, non-premiere plan switches caption and export limits to the 4K tables. sttLimitFor uses
 * boughtAtOldPrice to keep the larger of the legacy and current allowances. Pack helpers choose
 * the smallest pack that covers a shortfall, and the format helpers render paise and cents for
 * display.
 */
package com.rentaro.core.plan

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * RentaRo plan & pack rules.
 *
 * It decides how much a user may upload and export, what they pay, and when a 4K lane unlocks.
 *
 * - Prices are integer paise (9900 = ₹99). No floats for money.
 * - [canExport4k] takes the user's `has4k` as a [Plan4k] state instead of `boolean?`.
 * - Unknown plan keys fall back to the "free" entry of each map.
 *
 * Plan value comparisons assume callers pass canonical lowercase tiers.
 */
object Tiers {

    const val AI_GRACE_SECONDS = 30
    const val CUSTOM_FONTS = 30
    const val ICEBREAKER_PRICE_PAISE = 2000
    const val STARTER_MONTH_PRICE_PAISE = 34900
    const val EDITOR_MONTH_PRICE_PAISE = 69900
    const val PRO_MONTH_PRICE_PAISE = 149900
    const val ONE_TIME_MONTH_TAGLINE = "Paid once · 30 days · nothing renews"
    const val VIDEO_PACK_SOURCE = "video_pack"
    const val WEEK_PASS_SOURCE = "week_pass"
    const val WEEK_PASS_DAYS = 7
    const val WEEK_PASS_PRICE_PAISE = 9900
    const val WEEK_PASS_STT_SECONDS = 1080
    const val WEEK_PASS_STT_SECONDS_4K = 540
    const val LEGACY_WEEK_PASS_STT_SECONDS = 720
    const val WEEK_PASS_AI_SECONDS = 120

    const val FAIR_USE_EXPORTS_PER_CAPTION_MINUTE = 2.5
    const val EXPORT_4K_WEIGHT = 2.5
    /**
     * Multiplies by both 2.5 factors, which is 6.25 per input unit. For example, 2160 gives 13500.
     */
    fun exportLimit4k(captionSeconds: Int): Int =
        (captionSeconds * FAIR_USE_EXPORTS_PER_CAPTION_MINUTE * EXPORT_4K_WEIGHT).roundToInt()

    val PASS_4K_TYPES = listOf(
        "week_pass_4k", "starter_month_4k", "editor_month_4k", "pro_month_4k",
    )

    /**
     * Null is never a 4K pass type.
     */
    fun is4kPassType(type: String?): Boolean = type != null && type in PASS_4K_TYPES
    /**
     * dropLast(3) removes the "_4k" suffix, so "pro_month_4k" becomes "pro_month". Non-4K types
     * are returned unchanged.
     */
    fun basePassType(type: String): String =
        if (is4kPassType(type)) type.dropLast(3) else type // strip "_4k"

    /** Display name per plan key (defaults to Free in [name]). */
    val NAMES: Map<String, String> = mapOf(
        "free" to "Free", "starter" to "Starter", "editor" to "Editor", "pro" to "Pro",
        "premiere" to "Premiere",
    )
    val PRICE_MONTHLY: Map<String, Int> = mapOf(
        "free" to 0, "starter" to 34900, "editor" to 69900, "pro" to 149900, "premiere" to 149900,
    )
    val STT_LIMITS: Map<String, Int> = mapOf( // caption seconds/month (1080p)
        "free" to 120, "starter" to 4140, "editor" to 8400, "pro" to 18600, "premiere" to 0,
    )
    val EXPORT_LIMITS: Map<String, Int> = mapOf(
        "free" to 600, "starter" to 10350, "editor" to 21000, "pro" to 46500, "premiere" to 0,
    )

    val WEEK_PASS_EXPORT_SECONDS = 45 * 60 // 45 export-minutes, fixed

    /** 4K caption seconds per month. */
    val STT_LIMITS_4K: Map<String, Int> = mapOf(
        "free" to 120, "starter" to 2160, "editor" to 4380, "pro" to 9600, "premiere" to 0,
    )

    /**
     * Caption allowances for users who paid below today's list price. sttLimitFor takes the larger
     * of this value and the current one.
     */
    val LEGACY_STT_LIMITS: Map<String, Int> = mapOf(
        "free" to 120, "starter" to 3600, "editor" to 10800, "pro" to 28800, "premiere" to 0,
    )

    val AI_PACKS = listOf(
        AiPack("ai_pack_10", 10, 9900),
        AiPack("ai_pack_30", 30, 24900),
        AiPack("ai_pack_100", 100, 69900),
    )
    fun isAiPackType(type: String?): Boolean = AI_PACKS.any { it.type == type }
    /**
     * Sorts packs by size and takes the first that covers the shortfall. For 700 seconds the 600
     * pack is too small, so the result is ai_pack_30 (1800 seconds). Shortfalls above 6000 seconds
     * fall back to the last listed pack.
     */
    fun packFor(missingSeconds: Int): AiPack =
        AI_PACKS.sortedBy { it.seconds }.firstOrNull { it.seconds >= missingSeconds } ?: AI_PACKS.last()

    val AI_LIMITS: Map<String, Int> = mapOf(
        "free" to 60, "starter" to 300, "editor" to 900, "pro" to 2400, "premiere" to 0,
    )

    /**
     * Rounds up to whole seconds and then applies the 300-second floor. A 12.3-second part is
     * charged 300, and 400.2 is charged 401.
     */
    fun clipChargeSeconds(partSeconds: Double): Int =
        max(ceil(partSeconds).toInt(), CLIP_MIN_CHARGE_SECONDS)

    const val CLIP_FREE_SECONDS = 60 * 60 // 1 hour
    const val CLIP_MIN_CHARGE_SECONDS = 5 * 60 // 5-min floor per clip

    val CLIP_PACKS = listOf(
        ClipPack("clip_pack_60", 60, 14900),
        ClipPack("clip_pack_180", 180, 39900),
        ClipPack("clip_pack_600", 600, 124900),
    )

    fun isClipPackType(type: String?): Boolean = CLIP_PACKS.any { it.type == type }

    fun clipPackFor(missingSeconds: Int): ClipPack =
        CLIP_PACKS.sortedBy { it.seconds }.firstOrNull { it.seconds >= missingSeconds }
            ?: CLIP_PACKS.last()

    /**
     * Whole hours are shown as hours: 60 minutes gives "1 hour of video" and 600 gives "10 hours
     * of video".
     */
    fun clipPackLabel(p: ClipPack): String =
        if (p.minutes >= 60) "${p.minutes / 60} hour${if (p.minutes == 60) "" else "s"} of video"
        else "${p.minutes} minutes of video"

    data class VideoPack(
        val type: String, val videos: Int, val captionSeconds: Int,
        val exportSeconds: Int, val days: Int, val pricePaise: Int,
    )

    /**
     * Three videos with 270 caption seconds and 600 export seconds, valid for 365 days, at 4900
     * paise.
     */
    val VIDEO_PACKS = listOf(
        VideoPack("video_pack_3", 3, 270, 600, 365, 4900),
    )

    fun videoPack(type: String?): VideoPack? = VIDEO_PACKS.firstOrNull { it.type == type }

    fun isVideoPackType(type: String?): Boolean = VIDEO_PACKS.any { it.type == type }

    val RANK: Map<String, Int> = mapOf(
        "free" to 0, "starter" to 1, "editor" to 2, "pro" to 3, "premiere" to 4,
    )
    /**
     * A null plan is treated as "free". Both null and unknown keys rank 0.
     */
    fun rank(plan: String?): Int = RANK[plan ?: "free"] ?: 0

    fun name(plan: String): String = NAMES[plan] ?: NAMES.getValue("free")

    fun isWatermarkFree(plan: String): Boolean =
        plan == "starter" || plan == "editor" || plan == "pro" || plan == "premiere"

    fun exportsUnlimited(plan: String?): Boolean =
        plan == "starter" || plan == "editor" || plan == "pro" || plan == "premiere"

    fun listPricePaise(plan: String, planSource: String?): Int = when {
        // A week pass always uses the pass price, whatever the plan key.
        planSource == "week_pass" -> WEEK_PASS_PRICE_PAISE
        else -> PRICE_MONTHLY[plan] ?: 0
    }

    /**
     * True only for a paid, non-premiere plan with a nonzero recorded price below the list price.
     * For example, starter paid at 29900 against 34900 returns true.
     */
    fun boughtAtOldPrice(plan: String, planSource: String?, pricePaise: Int?): Boolean =
        plan != "free" && plan != "premiere" && pricePaise != null &&
            pricePaise != 0 && pricePaise < listPricePaise(plan, planSource)

    /**
     * The 4K tables apply only when has4k is exactly true and the plan is neither free nor
     * premiere. A null has4k counts as false.
     */
    private fun k4(plan: String?, has4k: Boolean?): Boolean = has4k == true && plan != "free" && plan != "premiere"

    fun exportLimitFor(plan: String, planSource: String?, has4k: Boolean? = null): Int {
        if (k4(plan, has4k)) {
            val base = if (planSource == "week_pass") WEEK_PASS_STT_SECONDS_4K
                else STT_LIMITS_4K[plan] ?: STT_LIMITS_4K.getValue("free")
            // Editor in 4K gives 4380 × 6.25 = 27375. A 4K week pass gives 540 × 6.25 = 3375.
            return exportLimit4k(base)
        }
        // A week pass without 4K gets a fixed 2700 export seconds.
        return if (planSource == "week_pass") WEEK_PASS_EXPORT_SECONDS
        else EXPORT_LIMITS[plan] ?: EXPORT_LIMITS.getValue("free")
    }

    fun sttLimitFor(plan: String, planSource: String?, pricePaise: Int?, has4k: Boolean? = null): Int {
        val wp = planSource == "week_pass"
        val current = if (k4(plan, has4k)) {
            if (wp) WEEK_PASS_STT_SECONDS_4K else STT_LIMITS_4K[plan] ?: STT_LIMITS_4K.getValue("free")
        } else {
            if (wp) Tiers.WEEK_PASS_STT_SECONDS else STT_LIMITS[plan] ?: STT_LIMITS.getValue("free")
        }
        if (boughtAtOldPrice(plan, planSource, pricePaise)) {
            val legacy = if (wp) Tiers.LEGACY_WEEK_PASS_STT_SECONDS else LEGACY_STT_LIMITS[plan] ?: LEGACY_STT_LIMITS.getValue("free")
            // An older price never lowers the allowance. Editor keeps 10800 over 8400, and starter
            // keeps 4140 over 3600.
            return max(legacy, current)
        }
        return current
    }

    fun aiLimitFor(plan: String, planSource: String?): Int = when {
        planSource == "week_pass" -> WEEK_PASS_AI_SECONDS
        else -> AI_LIMITS[plan] ?: AI_LIMITS.getValue("free")
    }

    fun exportSecondsFor(durationSec: Double, width: Int = 0, height: Int = 0): Int {
        // A NaN or infinite duration counts as 0, and every export is charged at least 1 second.
        val base = max(1, ceil(if (durationSec.isFinite()) durationSec else 0.0).toInt())
        // Frames wider or taller than 1920 are weighted. A 10.2-second 3840×2160 export gives a
        // base of 11 and is charged ceil(27.5) = 28. Omitted dimensions default to 0, which means
        // no weight.
        return if (max(width, height) > 1920) ceil(base * EXPORT_4K_WEIGHT).toInt() else base
    }

    fun canExport4k(plan: String, has4k: Plan4k): Boolean = when {
        // This check runs before the free check, so an UNKNOWN state allows 4K even on free.
        plan == "premiere" || has4k == Plan4k.UNKNOWN -> true
        plan == "free" -> false
        // For a paid plan, BEFORE allows 4K. Any other state allows it only if it is YES.
        has4k == Plan4k.BEFORE -> true
        else -> has4k == Plan4k.YES
    }

    fun formatRupees(paise: Int): String =
        "₹" + NumberFormat.getNumberInstance(Locale.forLanguageTag("en-IN")).apply {
            // Whole-rupee amounts drop the decimals, and others show up to two. With en-IN
            // grouping, 12345600 becomes "₹1,23,456" and 9950 becomes "₹99.5".
            if (paise % 100 == 0) { maximumFractionDigits = 0 }
            else { minimumFractionDigits = 0; maximumFractionDigits = 2 }
        }.format(paise / 100.0)

    /**
     * Whole dollars have no decimals: 2000 gives "$20" and 1999 gives "$19.99".
     */
    fun formatUsd(cents: Int): String = "$" + if (cents % 100 == 0) "${cents / 100}" else String.format(Locale.US, "%.2f", cents / 100.0)

    /**
     * Returns true for every plan.
     */
    fun canRegenerateWithSarvam(plan: String): Boolean = true

    /**
     * Pack sizes are stored in minutes, and seconds is derived as minutes × 60. The pack pickers
     * compare shortfalls against seconds.
     */
    data class AiPack(val type: String, val minutes: Int, val pricePaise: Int) {
        val seconds get() = minutes * 60
    }
    data class ClipPack(val type: String, val minutes: Int, val pricePaise: Int) {
        val seconds get() = minutes * 60
    }
}
