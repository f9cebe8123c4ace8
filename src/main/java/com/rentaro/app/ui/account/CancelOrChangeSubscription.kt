/*
 * Runs a two-step cancel card for a live subscription. Its state lives in
 * CancelOrChangeSubscription and is handed down as MutableState objects. The first press sets
 * confirmingCancel and launches a coupon load into offerCoupon, which swaps the red button for a
 * confirmation row. While confirming, a loaded coupon is shown with, unless the plan already ends,
 * a button that passes the plan id to payOnce. "Yes, cancel" sets cancelling, which dims the
 * button and shows a spinner, then launches the server call that reports through onCancelled.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.AppliedCoupon
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.paywall.untilLabel
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.RenewPass
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val captionColor = W.zinc500Site

/**
 * Holds no state of its own: it reads and writes the MutableState parameters, directly or through
 * the action helpers below, so the current step survives recomposition here.
 */
@Composable
private fun CancelSubscriptionContent(
    credits: UserCredits,
    scope: CoroutineScope,
    graph: AppGraph,
    confirmingCancel: MutableState<Boolean>,
    offerCoupon: MutableState<AppliedCoupon?>,
    planEnding: Boolean,
    checkoutBusy: Boolean,
    switchingToMonth: String?,
    onSwitchToMonth: (String) -> Unit,
    switchCoupon: State<BuyerRegion>,
    onCancelled: (Pair<Boolean, String>) -> Unit,
    cancelling: MutableState<Boolean>,
) {
        // ── Cancel subscription ─────────────────────────────────────────
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            T("Cancel subscription", 13f, W.white, Wt.bold, Modifier.padding(bottom = 4.dp))
            // When parseTime yields nothing for renewsAt, the sentence falls back to a generic
            // end-of-period phrase instead of a date.
            T(
                "You keep " + Tiers.name(credits.plan) + " until " +
                    (parseTime(credits.renewsAt)?.let { fmtDate(it) } ?: "the end of the period you paid for") +
                    ", with no further charges after that. No questions asked.",
                12f, captionColor, modifier = Modifier.padding(bottom = 16.dp),
            )

            if (!confirmingCancel.value) {
                // Keyed on scope and graph so press keeps the same lambda across recompositions;
                // the two MutableState arguments are remembered without keys outside, so they stay
                // the same objects.
                val cancelNow = remember(scope, graph) { {
                    cancelNowAction(scope, confirmingCancel, graph, offerCoupon)
                } }
                Box(modifier = Modifier.surface(a(W.red500, 0.06f), a(W.red500, 0.25f), R12).press(shape = R12, onClick = cancelNow).padding(horizontal = 16.dp, vertical = 8.dp)) {
                    T("Cancel subscription", 12f, W.red300, Wt.semibold)
                }
            } else {
                // The offer block shows only after the launched load has set offerCoupon; until
                // then, or if it stays null, only the confirm row appears.
                offerCoupon.value?.let { cc ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).surface(a(SW.emerald400, 0.07f), a(SW.emerald400, 0.3f), R12).padding(horizontal = 14.dp, vertical = 12.dp),
                    ) {
                        T("Before you go: " + cc.percentOff + "% off your next month", 13f, W.white, Wt.bold)
                        val body = buildAnnotatedString {
                            append("Code ")
                            withStyle(SpanStyle(color = SW.emerald300, fontWeight = Wt.semibold, fontFamily = Fonts.geistMono)) { append(cc.code) }
                            // The extra sentence about keeping the code saved appears only when
                            // the plan is already scheduled to end.
                            append(" takes " + cc.percentOff + "% off a month, paid once, nothing renews. It works once, until " + untilLabel(cc.expiresAt) + (if (planEnding) ". It stays saved here for when your plan ends." else "."))
                        }
                        TA(body, 12f, W.zinc300, modifier = Modifier.padding(top = 4.dp), leading = 1.625f)
                        // A null id from RenewPass.onceType hides the switch button, as does a
                        // plan already scheduled to end.
                        val switchPlanId = RenewPass.onceType(credits.plan, false)
                        if (!planEnding && switchPlanId != null) {
                            val switchPercent = graph.payments.percentFor(switchPlanId)
                            val enabled = !checkoutBusy
                            // The caller's working string names the purchase in progress; for plan
                            // "pro", the spinner shows when working equals "once:pro", while
                            // enabled depends only on checkoutBusy.
                            val already = switchingToMonth == ("once:" + credits.plan)
                            // Reads switchCoupon.value during composition, so a new region
                            // recomposes this label with its price.
                            val label = AnnotatedString("Keep " + Tiers.name(credits.plan) + " 30 days · ") + priceTagA(switchCoupon.value, switchPlanId, switchPercent)
                            val switchToMonth = remember(onSwitchToMonth, credits) { { onSwitchAction(onSwitchToMonth, credits) } }
                            AmberBtn("", enabled, 12f, 16, 8, modifier = Modifier.padding(top = 12.dp), spin = already, labelA = label, onClick = switchToMonth)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // credits is a key so the cancel call always gets the plan data of the latest
                    // composition.
                    val confirmCancel = remember(scope, graph, onCancelled, credits) { {
                        confirmCancelAction(scope, cancelling, graph, onCancelled, credits, confirmingCancel)
                    } }
                    // While cancelling is true the button is dimmed to 0.6 and press is disabled,
                    // so a second cancel cannot launch until cancelling is cleared.
                    Box(
                        modifier = Modifier.graphicsLayer { alpha = if (cancelling.value) 0.6f else 1f }
                            .surface(a(W.red500, 0.9f), null, R12)
                            .press(enabled = !cancelling.value, shape = R12, onClick = confirmCancel)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (cancelling.value) { LoaderSpin(14.dp, W.white) }
                            T("Yes, cancel", 12f, W.white, Wt.bold)
                        }
                    }
                    // Going back leaves offerCoupon as it is, so a reopened confirmation shows the
                    // last coupon while cancelNowAction loads a fresh one.
                    val keepAction = remember { { confirmingCancel.value = false } }
                    GreyBtn("Keep my plan", 12f, onClick = keepAction)
                }
            }
        }
}

// Opens the confirmation and loads the offer shown before cancelling.
private fun cancelNowAction(scope: CoroutineScope, confirmingCancel: MutableState<Boolean>, graph: AppGraph, offerCoupon: MutableState<AppliedCoupon?>) {
    // Set before the launch so the confirmation row appears at once; the coupon arrives later.
    confirmingCancel.value = true
    scope.launch { applyCancelSaveOffer(graph, offerCoupon) }
}

/**
 * Passes the bare plan id, not the "once:" form that the spinner check compares against.
 */
private fun onSwitchAction(onSwitchToMonth: (String) -> Unit, credits: UserCredits) { onSwitchToMonth(credits.plan) }

private fun confirmCancelAction(scope: CoroutineScope, cancelling: MutableState<Boolean>, graph: AppGraph, onCancelled: (Pair<Boolean, String>) -> Unit, credits: UserCredits, confirmingCancel: MutableState<Boolean>) {
    // Set synchronously so the button disables on the next frame, before the coroutine starts.
    cancelling.value = true
    // The server's answer is reported either way; a refusal leaves the confirmation open.
    scope.launch { cancelSubscriptionAndNotify(graph, onCancelled, credits, cancelling, confirmingCancel) }
}

/**
 * The cancel card of a live subscription: asks first, offers the retention coupon while it asks,
 * and reports the cancellation through [onNotice]. Keeping the plan a month by the coupon pays once
 * through [payOnce].
 */
@Composable
internal fun CancelOrChangeSubscription(
    graph: AppGraph,
    credits: UserCredits,
    region: BuyerRegion,
    onNotice: (Pair<Boolean, String>) -> Unit,
    busy: Boolean = false,
    working: String? = null,
    payOnce: (String) -> Unit = {},
) {
    // Tied to this composition, so leaving it cancels a pending offer load or cancel call.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val confirming = remember { androidx.compose.runtime.mutableStateOf(false) }
    val offer = remember { androidx.compose.runtime.mutableStateOf<AppliedCoupon?>(null) }
    val cancelling = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Passed down as State so the price label reads the latest region when it recomposes.
    val regionState = androidx.compose.runtime.rememberUpdatedState(region)
    CancelSubscriptionContent(
        credits, scope, graph, confirming, offer,
        planEnding = credits.subStatus == "downgrade_scheduled",
        checkoutBusy = busy,
        switchingToMonth = working,
        onSwitchToMonth = payOnce,
        switchCoupon = regionState,
        onCancelled = onNotice,
        cancelling = cancelling,
    )
}
