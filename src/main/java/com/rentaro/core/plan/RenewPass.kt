package com.rentaro.core.plan

/** Month-pass renewal targeting: which pass SKU the "renew for another month" action buys. */
object RenewPass {
    /** The renewable colored-pass tiers. week_pass isn't one. */
    private val TIERS = listOf("starter", "editor", "pro")

    /** Renew SKU for a tier + 4K choice, or null for a tier that isn't renewable. */
    fun onceType(tier: String, k4: Boolean): String? {
        if (tier !in TIERS) return null
        // ("editor", true) gives "editor_month_4k", matching an entry in PlayProducts.PASSES.
        return if (k4) tier + "_month_4k" else tier + "_month"
    }

    /**
     * The renewable tier the overview should show renewal actions for: the plan when it is "starter" or
     * "editor"; null otherwise.
     */
    fun overviewTier(plan: String): String? {
        // "pro" is renewable in onceType but gets no overview renewal actions here.
        return if (plan == "starter" || plan == "editor") plan else null
    }

    /** "editor" when [type]'s base pass is editor_month, otherwise "starter". */
    fun fallbackTier(type: String): String {
        // Any type whose base pass isn't editor_month falls back to "starter", unknown types
        // included.
        return if ("editor_month" == Tiers.basePassType(type)) "editor" else "starter"
    }

    /** Whether the pass starts on the 4K variant. */
    fun startsOn4k(plan4k: Plan4k): Boolean {
        return plan4k == Plan4k.YES
    }
}
