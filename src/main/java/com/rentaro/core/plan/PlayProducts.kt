package com.rentaro.core.plan

/** Rentaro's Google Play product IDs. */
object PlayProducts {
    /** Pass products: each base pass plus its *_4k pair. */
    val PASSES = listOf("week_pass", "week_pass_4k", "starter_month", "starter_month_4k", "editor_month", "editor_month_4k", "pro_month", "pro_month_4k")

    /** One-time video unlock product. */
    const val VIDEO_UNLOCK = "icebreaker"

    /** Every Play product ID. Derived from the catalog so it can't drift. */
    val IDS: List<String> = listOf(VIDEO_UNLOCK) + PASSES + Tiers.AI_PACKS.map { it.type } + Tiers.CLIP_PACKS.map { it.type } + Tiers.VIDEO_PACKS.map { it.type }

    /** Whether [type] is a live Play product ID. */
    fun sells(type: String): Boolean = type in IDS

    /** The site's INR base price in paise for [id], or null when the site doesn't carry it. */
    fun sitePricePaise(id: String): Int? = BuyerRegion.INR_BASE_PAISE[id]

    /** The site price of [id] with GST as shown, in paise; null for ids the site doesn't carry. */
    fun suggestedIndiaPricePaise(id: String): Int? {
        val paise = sitePricePaise(id) ?: return null
        // A null site price propagates, so ids the site lacks get no suggestion.
        return Gst.withGstShownPaise(paise)
    }

    /** Guard for [id]: non-empty, shorter than 140 chars, lowercase letters, digits, '_' and '.', not
     *  starting with '_' or '.'. */
    fun validId(id: String): Boolean = id.length in 1 until 140 && Regex("^[a-z0-9][a-z0-9_.]*$").matches(id)
}
