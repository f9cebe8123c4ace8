package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime

/**
 * Cancel the subscription and report the outcome through [onNotice]. On success the
 * notice names the plan and the renewal date, which is when access ends.
 */
internal suspend fun cancelSubscriptionAndNotify(
    graph: AppGraph,
    onNotice: (Pair<Boolean, String>) -> Unit,
    userCredits: UserCredits,
    working: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    val error = graph.payments.cancelSubscription()
    // Cleared before branching, so the busy state ends on both failure and success.
    working.value = false
    if (error != null) {
        onNotice(false to error)
    } else {
        // Closed only on success; on error the confirm state stays open next to the notice.
        confirm.value = false
        graph.credits.refresh()
        val plan = Tiers.name(userCredits.plan)
        // An unparseable or missing renewal time falls back to the generic billing-period phrase.
        val renews = parseTime(userCredits.renewsAt)?.let(::fmtDate)
            ?: "the end of this billing period"
        onNotice(true to "Cancelled. You keep $plan until $renews, with no further charges.")
    }
}
