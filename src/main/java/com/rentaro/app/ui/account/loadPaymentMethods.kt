package com.rentaro.app.ui.account

import com.rentaro.app.AppGraph

/** Loads the saved payment methods. */
internal suspend fun loadPaymentMethods(graph: AppGraph) {
    // refreshSubscriptionData runs this on its own launched coroutine.
    graph.payments.loadMethods()
}
