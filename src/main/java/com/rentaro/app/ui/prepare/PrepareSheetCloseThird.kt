/*
 * A callback object that marks the sheet closed and then calls onClose.
 */
package com.rentaro.app.ui.prepare

import androidx.compose.runtime.MutableState

class PrepareSheetCloseThird(
    private val onClose: () -> Unit,
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The state is cleared before onClose runs, so the callback already sees the sheet as
        // closed.
        openState.value = false
        onClose()
    }
}
