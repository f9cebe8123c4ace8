package com.rentaro.app.ui.feedback

import com.rentaro.app.data.feedback.LeavingStore

/** Answers the open question for the asked order, with no extra details. */
private suspend fun sendLeavingQuestion(store: LeavingStore, ask: LeavingStore.Ask) {
    // Only the order id comes from the ask; the other three arguments are fixed for every call.
    store.send(ask.orderId, false, null, null)
}
