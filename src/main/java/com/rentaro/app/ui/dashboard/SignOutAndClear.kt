package com.rentaro.app.ui.dashboard

import com.rentaro.app.AppGraph

/** Sign out: end the session and wipe the credit balance with it. */
suspend fun signOutAndClear(graph: AppGraph) {
    // The session ends first, then the credit balance is cleared.
    graph.auth.signOut()
    graph.credits.clear()
}
