
/*
 * Builds the account overview screen from a UserCredits snapshot. It first derives flags for
 * subscription state, one-time payment eligibility and time-boxed access, plus the whole days left
 * until expiry. It then stacks a plan card and a usage card in a column. The plan card receives
 * those values together with the navigation and payment callbacks. The payments region is
 * collected as Compose state, so a change in it recomposes the screen and re-derives
 * subscribedActive.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.appIn
import com.rentaro.core.plan.parseTime
import com.rentaro.core.plan.RenewPass
import com.rentaro.core.plan.Usage
import com.rentaro.core.plan.UserCredits
import kotlin.math.ceil
import kotlin.math.max

/**
 * A paid plan counts as time-boxed only when its planSource exactly equals one of these values; a
 * null planSource never matches.
 */
private val TIME_BOXED: Set<String> = setOf("one_time", "week_pass", "promo", "support_grant")

@Composable
internal fun Overview(
    graph: AppGraph,
    credits: UserCredits,
    awaiting: Boolean,
    working: String,
    onPlans: () -> Unit,
    onHistory: () -> Unit,
    payOnce: (String) -> Unit,
    payAs: (String, String) -> Unit
) {
    val state = graph.payments.region.collectAsState()
    val now: Long = System.currentTimeMillis()
    val plan: String = credits.plan
    val paid: Boolean = credits.paid
    val cancelRequested: Boolean = credits.subStatus == "cancel_requested"
    val downgradeScheduled: Boolean = credits.subStatus == "downgrade_scheduled"
    val renewsAt: Long? = parseTime(credits.renewsAt)
    // Falls back to the renewal time when no plan expiry parses, so a renewing plan still gets a
    // daysLeft value.
    val expiresAt: Long? = parseTime(credits.planExpiresAt) ?: renewsAt
    // Counts only when the status is exactly "active" and the region does not set mandateToPass;
    // otherwise a paid user is offered the one-time payment.
    val subscribedActive: Boolean = credits.hasSubscription && credits.subStatus == "active" && !state.value.mandateToPass
    val showPayOnce: Boolean = paid && !subscribedActive
    val timeBoxed: Boolean = paid && TIME_BOXED.contains(credits.planSource ?: "")
    // Whole days until expiry, rounded up and never negative
    val daysLeft: Int? = if (expiresAt == null) null else max(0, ceil((expiresAt - now) / 8.64E7).toInt())
    val tier: String? = RenewPass.overviewTier(plan)
    // The one-time payment type is looked up only when the plan maps to an overview tier;
    // otherwise it stays null.
    val onceType: String? = if (tier == null) null else RenewPass.onceType(tier, false)
    Column(
        Modifier.appIn(2),
        Arrangement.spacedBy(16.dp),
        Alignment.Start
    ) {
        Card {
            PlanCardContent(
                plan, timeBoxed, expiresAt, renewsAt, showPayOnce, onceType, daysLeft, credits, awaiting, working, graph, payAs, cancelRequested, downgradeScheduled, payOnce, paid, onPlans, onHistory, state
            )
        }
        // Uses the same now as daysLeft, so both cards describe one instant.
        val usage: Usage = credits.usage(now)
        Card {
            UsageCardContent(credits, usage, plan)
        }
    }
}
