package com.rentaro.app.ui.account

import com.rentaro.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the payment region and payment methods concurrently on [scope], then
 * refreshes the credits.
 */
internal suspend fun refreshSubscriptionData(scope: CoroutineScope, graph: AppGraph) {
    // Neither launch is awaited: the credits refresh and the return do not wait for them.
    scope.launch { loadPaymentRegion(graph) }
    scope.launch { loadPaymentMethods(graph) }
    graph.credits.refresh()
}
