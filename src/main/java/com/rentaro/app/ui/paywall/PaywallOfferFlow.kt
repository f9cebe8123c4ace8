/*
 * On close, clears offerTried and calls checkout.siteDone. On open, starts the region and method
 * loads as sibling coroutines, then stores the exit_checkout offer's first value, or null, in
 * exitPct.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.paywallOfferFlow(
    open: Boolean, checkout: CheckoutState, graph: AppGraph,
    offerTried: MutableState<Boolean>, exitPct: MutableState<Int?>,
) {
    if (!open) { offerTried.value = false; checkout.siteDone(); return }
    launch { paywallLoadRegion(graph) }
    launch { paywallLoadMethods(graph) }
    exitPct.value = graph.payments.offer("exit_checkout", true)?.first
}
