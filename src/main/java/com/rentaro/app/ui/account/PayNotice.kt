/*
 * Refreshes the user's credits and then sets a shared notice: a tier-change message when changeTo
 * is non-null, otherwise whatever paidNotice produces from the product and the earlier credits.
 * The refresh is awaited before either notice is set.
 */
package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits

private suspend fun payNotice(
    graph: AppGraph,
    changeTo: String?,
    product: String,
    was: UserCredits,
    notice: MutableState<Pair<Boolean, String>?>,
) {
    graph.credits.refresh()
    if (changeTo != null) {
        notice.value = true to "You're on ${Tiers.name(changeTo)} now."
    } else {
        paidNotice(graph, notice, product, was)
    }
}
