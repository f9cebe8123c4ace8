package com.rentaro.core.plan

import kotlin.math.ceil

/** Whole-day countdown: "Renews in 5 days", "X days left", or "Allowance resets in X days". */
data class PlanCountdown(val kind: CountdownKind, val days: Int, val endMs: Long) {
    val label: String
        get() {
            // Singular only for exactly 1, so 0 reads "0 days".
            val d = "$days day" + if (days == 1) "" else "s"
            return when (kind) {
                CountdownKind.RENEWS -> "Renews in $d"
                CountdownKind.ACCESS -> "$d left"
                CountdownKind.ALLOWANCE -> "Allowance resets in $d"
            }
        }

    companion object {
        /** [iso] parsed as epoch ms, or null if missing, unparseable or not after [nowMs]. */
        private fun futureMs(iso: String?, nowMs: Long): Long? {
            val t = parseTime(iso) ?: return null
            return if (t > nowMs) t else null
        }

        /**
         * A countdown, or null when there's none worth showing. Precedence for a paid plan: a future
         * [renewsAt], else a future [planExpiresAt]; otherwise [allowanceResetsAtMs]. Days are rounded up
         * and never negative.
         */
        fun of(
            paid: Boolean,
            renewsAt: String?,
            planExpiresAt: String?,
            allowanceResetsAtMs: Long?,
            nowMs: Long,
        ): PlanCountdown? {
            val renewMs = if (paid) futureMs(renewsAt, nowMs) else null
            // Expiry is only looked at when there is no future renewal, so a paid plan with both
            // shows RENEWS.
            val expiryMs = if (paid && renewMs == null) futureMs(planExpiresAt, nowMs) else null
            val endMs: Long
            val kind: CountdownKind
            when {
                renewMs != null -> { endMs = renewMs; kind = CountdownKind.RENEWS }
                expiryMs != null -> { endMs = expiryMs; kind = CountdownKind.ACCESS }
                // The allowance time isn't checked against nowMs, so a past reset still gives a
                // countdown, clamped to 0 days below.
                allowanceResetsAtMs != null -> { endMs = allowanceResetsAtMs; kind = CountdownKind.ALLOWANCE }
                else -> return null
            }
            // 36 hours left gives 1.5, rounded up to 2 days. Any time left under a day shows 1
            // day.
            val days = ceil((endMs - nowMs) / 86_400_000.0).toInt().coerceAtLeast(0)
            return PlanCountdown(kind, days, endMs)
        }
    }
}
