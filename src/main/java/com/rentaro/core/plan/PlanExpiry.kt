package com.rentaro.core.plan

object PlanExpiry {
    /**
     * Whether a plan grant whose [planExpiresAt] has passed is expired.
     *
     * - unparseable or missing [planExpiresAt]: false.
     * - A future [planExpiresAt]: false.
     * - A past [planExpiresAt] and no [rzpSubscriptionId]: true.
     * - A past [planExpiresAt] with [rzpSubscriptionId] whose [subStatus] is "active": false.
     * - A past [planExpiresAt] with [rzpSubscriptionId] in any other [subStatus]: true.
     *
     * [nowMs] is epoch milliseconds.
     */
    fun isGrantExpired(planExpiresAt: String?, rzpSubscriptionId: String?, subStatus: String?, nowMs: Long): Boolean {
        val expiresAtMs = parseTime(planExpiresAt) ?: return false
        // An expiry exactly equal to nowMs still counts as not expired.
        if (expiresAtMs >= nowMs) return false
        // A subscription id with a null status counts as expired, since only "active" keeps the
        // grant.
        return rzpSubscriptionId == null || subStatus != "active"
    }
}
