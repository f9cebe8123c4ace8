package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/**
 * Leaves restFrom unchanged until settled; a later call then applies target.
 */
internal suspend fun settleRestFrame(
    target: Int,
    settled: State<Boolean>,
    restFrom: MutableIntState,
) {
    // The rest position only moves to the target once the state has settled.
    if (!settled.value) return

    restFrom.intValue = target
}
