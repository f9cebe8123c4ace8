/*
 * Detects a finished purchase by refreshing credits each round and passing them, with the before
 * snapshot, to paidCheck.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.UserCredits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls credits up to 30 times, 4 s apart, until a completed purchase shows up.
internal suspend fun CoroutineScope.paywallCreditsPoll(
    graph: AppGraph, checkout: CheckoutState,
    onPaid: (PaidWhat, PaymentResult?) -> Unit, onClose: () -> Unit, before: MutableState<UserCredits?>,
) {
    // If nothing is found after about 120 s, the function returns without calling either onPaid or
    // onClose.
    repeat(30) {
        val what = paidCheck(before, graph.credits.refresh())
        if (what != null) { checkout.siteDone(); graph.payments.removeCoupon(); onPaid(what, null); onClose(); return }
        delay(4000)
    }
}
