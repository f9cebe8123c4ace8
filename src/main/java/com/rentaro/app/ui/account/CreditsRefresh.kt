package com.rentaro.app.ui.account

import com.rentaro.app.AppGraph

/**
 * Refreshes the stored credits.
 */
internal suspend fun refreshCredits(graph: AppGraph) {
    // The returned credits are not used here. This only triggers the refresh.
    graph.credits.refresh()
}
