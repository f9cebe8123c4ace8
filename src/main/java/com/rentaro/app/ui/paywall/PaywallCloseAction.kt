/*
 * Wraps close in a no-argument lambda, so a close control can run it later with the captured
 * checkout, scope and offer state.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import kotlinx.coroutines.CoroutineScope

internal fun paywallCloseAction(
    checkout: CheckoutState, graph: AppGraph, scope: CoroutineScope, onClose: () -> Unit,
    offerTried: MutableState<Boolean>, exitPct: MutableState<Int?>, offerShown: MutableState<Boolean>,
): () -> Unit = { close(checkout, graph, scope, onClose, offerTried, exitPct, offerShown) }
