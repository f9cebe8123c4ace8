/*
 * Suspends while the app graph's credits refresh, passing 15_000.
 */
package com.rentaro.app.ui.editorscreens

import com.rentaro.app.AppGraph

internal suspend fun refreshCredits(graph: AppGraph) {
    graph.credits.refresh(15_000)
}
