/*
 * Refreshes the controller's entitlement after a payment, then, for CLEAN_CREDIT or VIDEO only,
 * records the order and flags it received.
 */
package com.rentaro.app.ui.editorscreens

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.paywall.PaidWhat
import com.rentaro.app.ui.paywall.PaymentResult

internal suspend fun applyPaymentResult(
    controller: EditorController,
    what: PaidWhat,
    state: EditorScreensState,
    result: PaymentResult?,
) {
    controller.refreshEntitlement()
    if (what == PaidWhat.CLEAN_CREDIT || what == PaidWhat.VIDEO) {
        // A null result stores a null order but still sets received.
        state.receivedOrder = result?.orderId
        state.received = true
    }
}
