package com.rentaro.core.plan

/**
 * Buyer-region pricing: an India (INR) build, an INTL region with its own
 * minor-unit prices, or a Play build (`playPrices != null`) whose labels
 * are storefront strings.
 */
data class BuyerRegion(
    val region: String = "IN",
    val prices: Map<String, Int> = emptyMap(),
    val indiaHostedPage: Boolean = false,
    val indiaUpiGateway: Boolean = false,
    val gstOnTop: Boolean = true,
    val indiaFormGateway: Boolean = false,
    val formGatewaySubscriptions: Boolean = false,
    val mandateToPass: Boolean = false,
    /** Play storefront price label per product id; when non-null the app is
     * the Play build. Null = INR-native build. */
    val playPrices: Map<String, String>? = null,
    val videoPackTest: Boolean = false,
) {
    val intl get() = region == "INTL"
    /** Play build. */
    val play get() = playPrices != null
    // Passes-only: Play, the hosted page, the UPI gateway, or the form
    // gateway without subscription support.
    val passesOnly get() = play || indiaHostedPage || indiaUpiGateway ||
        (indiaFormGateway && !formGatewaySubscriptions)
    /**
     * The hosted page adds GST even when gstOnTop is false, but only in region IN and never on
     * Play.
     */
    val gstAdded get() = !play && region == "IN" && (indiaHostedPage || gstOnTop)
    val newGateway get() = play || intl || passesOnly || indiaFormGateway
    // Hosted checkout is used outside Play for INTL or the India hosted page.
    val checksOutOnHostedPage get() = !play && (intl || indiaHostedPage)

    /**
     * An INTL region without a USD price for the product is treated as INR for it.
     */
    fun isIntl(product: String) = intl && prices.containsKey(product)

    // The INR base price of a product in paise; unknown products read 0.
    fun inrShownPaise(product: String): Int = INR_BASE_PAISE[product] ?: 0

    /**
     * Play ignores percentOff. An INTL product without a USD price falls back to the discounted
     * INR price.
     */
    fun discountedPriceLabel(product: String, percentOff: Int): String =
        // Play builds show the listed storefront price.
        if (play) priceLabel(product)
        else if (intl) prices[product]?.let { Tiers.formatUsd(discountedMinor(it, percentOff)) }
            ?: Tiers.formatRupees(discountedMinor(INR_BASE_PAISE[product] ?: 0, percentOff))
        else Tiers.formatRupees(discountedMinor(INR_BASE_PAISE[product] ?: 0, percentOff))

    /** The region-correct base price label — Play storefront string, or USD
     * for an INTL-priced product, else the INR price. */
    fun priceLabel(product: String): String =
        playPrices?.get(product)
            ?: (if (intl) prices[product]?.let { Tiers.formatUsd(it) } else null)
            ?: Tiers.formatRupees(INR_BASE_PAISE[product] ?: 0)

    companion object {
        /** The INR base-price table in paise: passes, 4K passes, monthly
         * subscriptions and the AI, clip and video packs. */
        val INR_BASE_PAISE: Map<String, Int> = buildMap {
            put("icebreaker", 2000)
            put("week_pass", 9900)
            put("starter_month", 34900)
            put("editor_month", 69900)
            put("pro_month", 149900)
            // getValue throws if a tier is missing from PRICE_MONTHLY, which fails the whole
            // companion's initialisation.
            put("subscription_starter", Tiers.PRICE_MONTHLY.getValue("starter"))
            put("subscription_editor", Tiers.PRICE_MONTHLY.getValue("editor"))
            put("subscription_pro", Tiers.PRICE_MONTHLY.getValue("pro"))
            // 4K passes carry the same paise as their base passes.
            put("week_pass_4k", 9900)
            put("starter_month_4k", 34900)
            put("editor_month_4k", 69900)
            put("pro_month_4k", 149900)
            // Pack prices are put last, so a pack type matching an earlier key would replace its
            // price.
            for (p in Tiers.AI_PACKS) put(p.type, p.pricePaise)
            for (p in Tiers.CLIP_PACKS) put(p.type, p.pricePaise)
            for (p in Tiers.VIDEO_PACKS) put(p.type, p.pricePaise)
        }

        /** Every type a coupon may apply to: passes, 4K passes and
         * subscriptions. */
        val COUPON_TYPES: Set<String> = setOf(
            "week_pass", "starter_month", "editor_month", "pro_month",
            "week_pass_4k", "starter_month_4k", "editor_month_4k", "pro_month_4k",
            "subscription_starter", "subscription_editor", "subscription_pro",
        )

        /** Does a coupon with this `applies_to` cover the product? An empty
         * list covers every eligible type; otherwise the type or its base
         * pass type must be listed. */
        fun couponCovers(appliesTo: Collection<String>, type: String): Boolean {
            // A type outside COUPON_TYPES is never covered, even when listed in appliesTo.
            if (type !in COUPON_TYPES) return false
            if (appliesTo.isEmpty()) return true
            return type in appliesTo || Tiers.basePassType(type) in appliesTo
        }

        /** The discounted amount in minor units; the percentage is clamped
         * to 0..90. */
        fun discountedMinor(minor: Int, percentOff: Int): Int {
            // Percentages above 90 are clamped to 90 and negative ones to 0. For example, 95% off
            // 9900 gives 990.
            val pct = percentOff.coerceIn(0, 90)
            // Math.round rounds half up.
            return Math.round(minor.toLong() * (100 - pct) / 100.0).toInt()
        }
    }
}
