/*
 * Clears the working label whenever the checkout busy flag, recomputed from checkout and awaiting
 * state, becomes false.
 */
package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.rentaro.app.ui.paywall.CheckoutState

internal suspend fun watchCheckoutBusy(
    checkout: CheckoutState,
    awaiting: MutableState<Boolean>,
    working: MutableState<String?>,
) {
    // snapshotFlow re-reads the flag on each state change it read, so this collect never ends on
    // its own and runs until cancelled.
    snapshotFlow { checkoutBusy(checkout, awaiting) }.collect(WorkingCollector(working))
}
