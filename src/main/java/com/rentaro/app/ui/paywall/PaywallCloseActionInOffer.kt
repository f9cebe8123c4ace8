/*
 * Builds a close lambda identical to paywallCloseAction's: it passes the same seven arguments to
 * close, so both paths behave the same.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import kotlinx.coroutines.CoroutineScope

internal fun paywallCloseActionInOffer(
    checkout: CheckoutState, graph: AppGraph, scope: CoroutineScope, onClose: () -> Unit,
    offerTried: MutableState<Boolean>, exitPct: MutableState<Int?>, offerShown: MutableState<Boolean>,
): () -> Unit = { close(checkout, graph, scope, onClose, offerTried, exitPct, offerShown) }
