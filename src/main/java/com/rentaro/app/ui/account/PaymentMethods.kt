/*
 * Renders the payment section of the account screen. It shows a payment-method card, then one of
 * two cards depending on subscription status: cancel/change controls for a paid live subscription,
 * or a notice that cancellation is pending. The subscription state comes in through credits and
 * the region flow on graph.payments. Notices and one-off payments go out through onNotice and
 * payOnce, which are handed unchanged to the child composables.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.AppliedCoupon
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime

@Composable
internal fun FlowRowLine(content: @Composable FlowRowScope.() -> Unit) {
    // SpaceBetween pushes the first and last item of each row to the edges, and rows that wrap are
    // spaced 4 dp apart.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

@Composable
internal fun PaymentMethods(
    graph: AppGraph,
    credits: UserCredits,
    busy: Boolean,
    payWorking: String?,
    onNotice: (Pair<Boolean, String>) -> Unit,
    payOnce: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current
    var addingCard by remember { mutableStateOf(false) }
    var updatingSub by remember { mutableStateOf(false) }
    var coupon by remember { mutableStateOf<AppliedCoupon?>(null) }
    // Collected as Compose state, so the column recomposes whenever the payments region changes,
    // and the latest value reaches CancelOrChangeSubscription.
    val region by graph.payments.region.collectAsState()
    // True for a live subscription whose region does not require a mandate pass.
    val autoPayGated = credits.hasSubscription && credits.subStatus == "active" && !region.mandateToPass

    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        PaymentMethodCard(graph, credits, onNotice)
        if (credits.paid && credits.hasSubscription && credits.subStatus != "cancel_requested") {
            Card(
                bg = a(W.red500, 0.03f),
                border = a(W.red500, 0.15f),
            ) {
                CancelOrChangeSubscription(
                    graph = graph,
                    credits = credits,
                    region = region,
                    onNotice = onNotice,
                    busy = busy,
                    working = payWorking,
                    payOnce = payOnce,
                )
            }
        }
        // Checks only the status, not paid or hasSubscription, so any credits carrying this status
        // show the notice.
        if (credits.subStatus == "cancel_requested") {
            Card(
                padding = 20,
                bg = a(SW.orange400, 0.04f),
                border = a(SW.orange400, 0.2f),
            ) {
                // When parseTime yields null, the fallback phrase keeps the sentence readable
                // instead of showing a blank date.
                val renewsAt = parseTime(credits.renewsAt)?.let { fmtDate(it) } ?: "the end of this period"
                T(
                    "Your subscription is cancelled. Access continues until " + renewsAt +
                        ". Re-subscribe any time from Plans & Upgrades.",
                    12f,
                    SW.orange200,
                )
            }
        }
    }
}
