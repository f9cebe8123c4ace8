package com.rentaro.app.ui.auth

import androidx.compose.runtime.MutableState

/**
 * Shows an OAuth error on the error line and unlocks the Google button.
 * A message saying the email is confirmed is shown as a success instead.
 */
fun handleOauthError(
    oauthError: String?,
    success: MutableState<String?>,
    error: MutableState<String?>,
    googleLoad: MutableState<Boolean>,
) {
    if (oauthError != null) {
        val msg = oauthError.replace('_', ' ')
        if ("(?i)email is confirmed".toRegex().containsMatchIn(msg)) {
            success.value = msg
            error.value = null
        } else {
            error.value = msg
        }
        googleLoad.value = false
    }
}
