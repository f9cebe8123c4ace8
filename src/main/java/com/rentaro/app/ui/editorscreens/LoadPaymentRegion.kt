/*
 * Suspends until the app graph's payments finish loading their region.
 */
package com.rentaro.app.ui.editorscreens

import com.rentaro.app.AppGraph

internal suspend fun loadPaymentRegion(graph: AppGraph) { graph.payments.loadRegion() }
