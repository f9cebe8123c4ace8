/*
 * Asks graph.payments to load payment methods, suspending until that call returns.
 */
package com.rentaro.app.ui.paywall

import com.rentaro.app.AppGraph

internal suspend fun paywallLoadMethods(graph: AppGraph) { graph.payments.loadMethods() }
