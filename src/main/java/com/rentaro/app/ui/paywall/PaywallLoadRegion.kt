/*
 * Asks graph.payments to load the region, suspending until that call returns.
 */
package com.rentaro.app.ui.paywall

import com.rentaro.app.AppGraph

internal suspend fun paywallLoadRegion(graph: AppGraph) { graph.payments.loadRegion() }
