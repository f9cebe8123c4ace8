package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.AppliedCoupon

/**
 * Fetches the "cancel_save" offer and adopts its coupon if one came back. The result,
 * or null when there is none, is stored in [offer].
 */
internal suspend fun applyCancelSaveOffer(graph: AppGraph, offer: MutableState<AppliedCoupon?>) {
    val result = graph.payments.offer("cancel_save", false)
    val applied = result?.second
    if (applied != null) graph.payments.adopt(applied)
    // Assigned even when null, so an earlier offer is cleared when none comes back.
    offer.value = applied
}
