package com.rentaro.app.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * A Google spinner that is still running lets go on its own after this long.
 */
val GOOGLE_LOAD_TIMEOUT_MS = 8_000L

suspend fun resetGoogleLoadAfterDelay(googleLoad: MutableState<Boolean>) {
    if (googleLoad.value) {
        delay(GOOGLE_LOAD_TIMEOUT_MS)
        googleLoad.value = false
    }
}
