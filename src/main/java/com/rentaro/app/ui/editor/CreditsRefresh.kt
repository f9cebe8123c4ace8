/*
 * Suspending shortcut that refreshes the app graph's credits and returns whatever refresh returns.
 */
package com.rentaro.app.ui.editor

import com.rentaro.app.AppGraph

suspend fun refreshCredits(graph: AppGraph) = graph.credits.refresh()
