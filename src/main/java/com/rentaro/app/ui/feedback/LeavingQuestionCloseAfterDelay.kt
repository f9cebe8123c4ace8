package com.rentaro.app.ui.feedback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Closes the question after a short delay. */
private suspend fun leavingQuestionCloseAfterDelay(open: MutableState<Boolean>) {
    // 2500 ms keeps the question open 2.5 s; if the coroutine is cancelled first, open is never
    // cleared.
    delay(2500)
    open.value = false
}
