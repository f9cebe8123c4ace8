package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Keeps the "copied" state on for 1800 ms, then clears it.
 */
suspend fun resetCopiedState(copied: MutableState<Boolean>) {
    // If the coroutine is cancelled while waiting, the reset never runs.
    delay(1800L)
    copied.value = false
}
