/*
 * Packages pay into a callback that takes one string id, so callers supply only the id while the
 * checkout, credits, offer state and callbacks stay captured.
 */
package com.rentaro.app.ui.paywall

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.UserCredits
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState arguments are captured as objects, so each call hands pay the same state
 * holders with their current values.
 */
internal fun paywallPayAction(
    checkout: CheckoutState, projectRef: String?, credits: State<UserCredits?>, before: MutableState<UserCredits?>,
    graph: AppGraph, ctx: Context, scope: CoroutineScope, videoClean: suspend () -> Boolean,
    onPaid: (PaidWhat, PaymentResult?) -> Unit, onClose: () -> Unit, offerShown: MutableState<Boolean>,
    offerTried: MutableState<Boolean>, exitPct: MutableState<Int?>,
): (String) -> Unit = { id ->
    pay(checkout, projectRef, credits, before, graph, ctx, scope, videoClean,
        onPaid, onClose, offerShown, offerTried, exitPct, id)
}
