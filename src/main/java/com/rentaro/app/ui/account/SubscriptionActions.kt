package com.rentaro.app.ui.account

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.ui.paywall.CheckoutState
import com.rentaro.core.plan.RenewPass
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun tabOf(state: MutableState<Tab>): Tab = state.value

/** True while the user is away on the payment site. */
private fun awaitingOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setAwaiting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setTab(state: MutableState<Tab>, value: Tab) {
    state.value = value
}

internal fun setNotice(state: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>?) {
    state.value = value
}

internal fun setWorking(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setConfirmPlan(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setBefore(state: MutableState<UserCredits?>, value: UserCredits?) {
    state.value = value
}

internal fun creditsOf(state: State<UserCredits?>): UserCredits? = state.value

private fun notice(state: MutableState<Pair<Boolean, String>?>): Pair<Boolean, String>? = state.value

private fun messageOf(state: MutableState<String?>): String? = state.value

/** The credits snapshot taken right before checkout. */
internal fun beforeOf(state: MutableState<UserCredits?>): UserCredits? = state.value

internal fun isK4(state: MutableState<Boolean>): Boolean = state.value

internal fun setK4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The label of the action in flight, or null. */
private fun workingLabel(state: MutableState<String?>): String? = state.value

/**
 * When the screen resumes while the user was away on the payment site, refreshes the credits;
 * the refresh is cancelled on pause or dispose.
 */
internal fun LifecycleResumePauseEffectScope.onResumeEffect(
    scope: CoroutineScope,
    awaiting: MutableState<Boolean>,
    graph: AppGraph,
    before: MutableState<UserCredits?>,
    working: MutableState<String?>,
): LifecyclePauseOrDisposeEffectResult {
    // Only a return from the payment site triggers a refresh; an ordinary resume does nothing and
    // cancels nothing.
    val job = if (awaitingOf(awaiting)) {
        scope.launch {
            graph.credits.refresh()
            // Awaiting and the in-flight label are cleared only once the credits differ from the
            // pre-checkout snapshot, so an unchanged refresh leaves both set and the next resume
            // tries again.
            if (graph.credits.credits.value != beforeOf(before)) {
                setAwaiting(awaiting, false)
                setWorking(working, null)
            }
        }
    } else {
        null
    }
    // A refresh still running when the screen pauses or leaves is cancelled, so it can't change
    // state afterwards.
    return onPauseOrDispose { job?.cancel() }
}

/** The plan waiting for the user to confirm a change, or null. */
private fun confirmPlanOf(state: MutableState<String?>): String? = state.value

/** Shows the confirmation for a finished purchase of [packType]; [before] is the credits snapshot taken before checkout. */
internal fun paidNotice(graph: AppGraph, notice: MutableState<Pair<Boolean, String>?>, packType: String, before: UserCredits?) {
    val fresh = graph.credits.credits.value
    // Branch order matters: AI packs and the week pass are matched before the subscription and
    // pay-once checks.
    val tier = Tiers.basePassType(packType)
    // For example, a tier of "subscription_x_month" is looked up by name as "x".
    val name = Tiers.name(tier.removeSuffix("_month").removePrefix("subscription_"))
    val message = when {
        // isAiPackType must imply a matching entry in AI_PACKS, or first throws.
        Tiers.isAiPackType(packType) -> "${Tiers.AI_PACKS.first { it.type == packType }.minutes} AI minutes added. They never expire."
        tier == "week_pass" -> "Week Pass added: 7 more days, on top of the time you had left."
        packType.startsWith("subscription_") -> {
            // Resuming the tier you're already on reads differently from a first signup or a tier switch.
            if (before?.plan == tier.removePrefix("subscription_")) "Automatic renewal is back on for $name."
            else "Welcome to $name!"
        }
        // Same tier paid once: a renewal on top of the time left.
        before?.plan == tier.removeSuffix("_month") ->
            "Renewed: 30 more days of $name, added on top of the time you had left. " +
                "The minutes you had left stay too, and are used first. Pay-once, so there's no mandate to fail."
        else ->
            "You're on ${Tiers.name(fresh?.plan ?: tier.removeSuffix("_month"))} for 30 days. " +
                "Any minutes you had left stay too, and are used first. Paid once, no mandate, nothing to cancel."
    }
    setNotice(notice, true to message)
}

/** Starts a checkout for [type], remembering the credits as they were before it. */
private fun pay(
    checkout: CheckoutState,
    notice: MutableState<Pair<Boolean, String>?>,
    credits: State<UserCredits?>,
    before: MutableState<UserCredits?>,
    graph: AppGraph,
    context: Context,
    awaiting: MutableState<Boolean>,
    scope: CoroutineScope,
    type: String,
    target: String? = null,
) {
    // The previous notice is cleared so it doesn't sit beside the new checkout's outcome.
    setNotice(notice, null)
    // Captured locally so the result callback compares against this checkout's credits even if a
    // later call overwrites the shared before state.
    val snapshot = creditsOf(credits)
    // The shared copy is what the resume effect compares against.
    setBefore(before, creditsOf(credits))
    checkout.pay(
        type,
        onSite = { token -> openCheckout(graph, context, awaiting, token) },
        onPaid = { _ -> onPaymentResult(scope, graph, target, type, snapshot, notice) },
    )
}

/** Opens the payment site for [token]; false when there's no checkout address for it. */
private fun openCheckout(graph: AppGraph, context: Context, awaiting: MutableState<Boolean>, token: String): Boolean {
    val uri = graph.payments.checkoutUrl(token)
    // Awaiting is set before the site opens so the resume that follows the user's return triggers
    // the refresh.
    if (uri != null) {
        setAwaiting(awaiting, true)
        Payments.openSite(context, uri)
        return true
    }
    return false
}

private fun onPaymentResult(
    scope: CoroutineScope,
    graph: AppGraph,
    target: String?,
    type: String,
    snapshot: UserCredits?,
    notice: MutableState<Pair<Boolean, String>?>,
) {
    scope.launch {
        graph.credits.refresh()
        paidNotice(graph, notice, type, snapshot)
    }
}

/** True while a checkout is opening, paying, or waiting on the payment site. */
internal fun checkoutBusy(checkout: CheckoutState, awaiting: MutableState<Boolean>): Boolean =
    awaitingOf(awaiting) || checkout.paying || checkout.awaitingSite

/** Pays for [type], marking [label] as in flight while the checkout is busy. */
internal fun payAs(
    working: MutableState<String?>,
    checkout: CheckoutState,
    notice: MutableState<Pair<Boolean, String>?>,
    credits: State<UserCredits?>,
    before: MutableState<UserCredits?>,
    graph: AppGraph,
    context: Context,
    awaiting: MutableState<Boolean>,
    scope: CoroutineScope,
    label: String,
    type: String,
    target: String? = null,
) {
    setWorking(working, label)
    pay(checkout, notice, credits, before, graph, context, awaiting, scope, type, target)
    // When the checkout didn't start anything asynchronous, the label is dropped at once;
    // otherwise it stays until the resume effect clears it.
    if (!checkoutBusy(checkout, awaiting)) {
        setWorking(working, null)
    }
}

/** Pays once for [tier]; in demo mode only marks it in flight. */
internal fun payOnce(
    k4: MutableState<Boolean>,
    working: MutableState<String?>,
    checkout: CheckoutState,
    notice: MutableState<Pair<Boolean, String>?>,
    credits: State<UserCredits?>,
    before: MutableState<UserCredits?>,
    graph: AppGraph,
    context: Context,
    awaiting: MutableState<Boolean>,
    scope: CoroutineScope,
    tier: String,
) {
    // A tier with no pay-once type returns without touching any state.
    val type = RenewPass.onceType(tier, isK4(k4)) ?: return
    // Demo mode sets the in-flight label but opens no checkout and leaves the notice and snapshot
    // alone.
    if (AccountDemo.on) {
        Log.i("RentaroP5", "payOnce tier=$tier k4=${isK4(k4)} -> $type (demo: no checkout)")
        setWorking(working, "once:$tier")
        return
    }
    payAs(working, checkout, notice, credits, before, graph, context, awaiting, scope, "once:$tier", type)
}

/** A subscriber with a live subscription confirms a plan change first; everyone else goes straight to checkout. */
internal fun choosePlan(
    credits: State<UserCredits?>,
    confirmPlan: MutableState<String?>,
    working: MutableState<String?>,
    checkout: CheckoutState,
    notice: MutableState<Pair<Boolean, String>?>,
    before: MutableState<UserCredits?>,
    graph: AppGraph,
    context: Context,
    awaiting: MutableState<Boolean>,
    scope: CoroutineScope,
    plan: String,
) {
    val current = creditsOf(credits)
    if (current != null && plan != current.plan && current.hasSubscription) {
        // A missing status becomes "", which matches none of these, so that user goes straight to
        // checkout. Picking the current plan also skips confirmation.
        if ((current.subStatus ?: "") in setOf("active", "cancel_requested", "downgrade_scheduled")) {
            setConfirmPlan(confirmPlan, plan)
            return
        }
    }
    payAs(working, checkout, notice, credits, before, graph, context, awaiting, scope, plan, "subscription_$plan")
}

/** Switches the subscription to [target]; goes to checkout when the server asks for one. */
private fun changePlan(
    scope: CoroutineScope,
    credits: State<UserCredits?>,
    working: MutableState<String?>,
    graph: AppGraph,
    notice: MutableState<Pair<Boolean, String>?>,
    checkout: CheckoutState,
    before: MutableState<UserCredits?>,
    context: Context,
    awaiting: MutableState<Boolean>,
    target: String,
) {
    val current = creditsOf(credits) ?: return
    // Worked out from the credits as they were before the change, so a cycle-end message names the
    // old renewal date. Unparsable or missing times fall back to the generic phrase.
    val renew = parseTime(current.renewsAt)?.let { fmtDate(it) } ?: "the end of this billing period"
    setWorking(working, target)
    scope.launch {
        val change = graph.payments.changePlan(target)
        // Another action may have replaced the label while the request ran; only this target's own
        // label is cleared.
        if (workingLabel(working) == target) {
            setWorking(working, null)
        }
        when (change) {
            is Payments.PlanChange.Done -> {
                setNotice(
                    notice,
                    true to if (change.cycleEnd) {
                        "Done, you keep ${Tiers.name(current.plan)} until $renew, then it stops. " +
                            "Re-subscribe to ${Tiers.name(target)} anytime after that."
                    } else {
                        "You're on ${Tiers.name(target)} now."
                    },
                )
                graph.credits.refresh()
            }
            // The server wants payment; payAs marks the target in flight again and passes it on as
            // the checkout target.
            Payments.PlanChange.NeedsCheckout ->
                payAs(working, checkout, notice, credits, before, graph, context, awaiting, scope, target, "subscription_$target", target)
            is Payments.PlanChange.Failed -> setNotice(notice, false to change.message)
        }
    }
}

private fun onTabClick(tab: Tab, state: MutableState<Tab>) {
    setTab(state, tab)
}

private fun onRefresh(scope: CoroutineScope, graph: AppGraph) {
    scope.launch {
        graph.credits.refresh()
    }
}

/** Shows [text] as a success notice and refreshes the credits. */
private fun onSuccessMessage(scope: CoroutineScope, notice: MutableState<Pair<Boolean, String>?>, graph: AppGraph, text: String) {
    setNotice(notice, true to text)
    scope.launch {
        graph.credits.refresh()
    }
}

/** The user confirmed switching to [target]. */
private fun onConfirmChange(
    target: String,
    confirmPlan: MutableState<String?>,
    scope: CoroutineScope,
    credits: State<UserCredits?>,
    working: MutableState<String?>,
    graph: AppGraph,
    notice: MutableState<Pair<Boolean, String>?>,
    checkout: CheckoutState,
    before: MutableState<UserCredits?>,
    context: Context,
    awaiting: MutableState<Boolean>,
) {
    // The confirmation is cleared before the change starts, so it is gone while the request runs.
    setConfirmPlan(confirmPlan, null)
    changePlan(scope, credits, working, graph, notice, checkout, before, context, awaiting, target)
}
