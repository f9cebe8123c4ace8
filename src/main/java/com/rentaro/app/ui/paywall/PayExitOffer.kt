/*
 * Suspends and passes the graph and all three state holders unchanged to showExitOffer, adding no
 * logic of its own.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph

/** Try to show the exit offer. */
suspend fun payExitOffer(
    graph: AppGraph,
    offerTried: MutableState<Boolean>,
    exitPct: MutableState<Int?>,
    offerShown: MutableState<Boolean>,
) {
    showExitOffer(graph, offerTried, exitPct, offerShown)
}
