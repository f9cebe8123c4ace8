package com.rentaro.app.ui.account

import com.rentaro.app.AppGraph

/** Re-fetches the user's credits. */
suspend fun refreshCredits(graph: AppGraph) {
    // Suspends until the refresh returns, so callers can await updated credits.
    graph.credits.refresh()
}
