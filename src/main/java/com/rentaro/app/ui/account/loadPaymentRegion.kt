package com.rentaro.app.ui.account

import com.rentaro.app.AppGraph

/** Loads the payment region. */
internal suspend fun loadPaymentRegion(graph: AppGraph) {
    // refreshSubscriptionData runs this on its own launched coroutine.
    graph.payments.loadRegion()
}
