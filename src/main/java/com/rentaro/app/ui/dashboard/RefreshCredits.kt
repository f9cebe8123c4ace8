package com.rentaro.app.ui.dashboard

import com.rentaro.app.AppGraph

/** Refreshes the account's credits, waiting at most 15 seconds. */
internal suspend fun refreshCredits(graph: AppGraph) = graph.credits.refresh(15_000L)
