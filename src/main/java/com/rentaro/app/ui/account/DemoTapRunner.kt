/*
 * Runs a scripted demo of three renew payments, logging each step: first with the 4K switch as
 * found, then with it set to 1080p, then with 4K back on and the fallback pass for the month tier.
 * All three payOnce calls share the same state holders, spaced 800 ms apart.
 */
package com.rentaro.app.ui.account

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.rentaro.app.AppGraph
import com.rentaro.app.ui.paywall.CheckoutState
import com.rentaro.core.plan.RenewPass
import com.rentaro.core.plan.UserCredits

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun runDemoTap(
    demoTap: String?,
    creditsState: State<UserCredits?>,
    k4: MutableState<Boolean>,
    working: MutableState<String?>,
    checkout: CheckoutState,
    notice: MutableState<Pair<Boolean, String>?>,
    before: MutableState<UserCredits?>,
    graph: AppGraph,
    ctx: Context,
    awaiting: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    val credits = creditsState.value
    // Credits are read once here, so later credit changes do not alter the target used by the
    // three steps.
    if (demoTap == null || credits == null) return
    if (!AccountDemo.on) return
    // Give the screen a moment to settle before the scripted taps.
    delay(1_500L)
    // When overviewTier gives null, the current plan itself is renewed.
    val target = RenewPass.overviewTier(credits.plan) ?: credits.plan
    Log.i("RentaroP5", "demoTap plan=${credits.plan} plan4k=${credits.plan4k} switch starts on ${if (k4.value) "4K" else "1080p"}")
    // 1. Renew now, as the switch stands.
    Log.i("RentaroP5", "demoTap 1: Renew now")
    payOnce(k4, working, checkout, notice, creditsState, before, graph, ctx, awaiting, scope, target)
    delay(800)
    // 2. Move the switch to 1080p and renew again.
    k4.value = false
    Log.i("RentaroP5", "demoTap 2: Renew now, the switch moved to 1080p")
    payOnce(k4, working, checkout, notice, creditsState, before, graph, ctx, awaiting, scope, target)
    delay(800)
    // 3. Put 4K back, then take the fallback pass for the month tier.
    k4.value = true
    // The month tier name is built from the target, e.g. target "pro" becomes "pro_month" before
    // fallbackTier maps it.
    val fallback = RenewPass.fallbackTier("${target}_month")
    Log.i("RentaroP5", "demoTap 3: the refused-mandate box's pass (${target}_month offered), the switch on 4K")
    payOnce(k4, working, checkout, notice, creditsState, before, graph, ctx, awaiting, scope, fallback)
    Log.i("RentaroP5", "demoTap done")
}
