/*
 * Holds the editor screens' UI flags as Compose snapshot state, so composables reading paywall,
 * help, regenerate, tour or received recompose when they change.
 */
package com.rentaro.app.ui.editorscreens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.paywall.PaywallContext

class EditorScreensState {
    var paywall by mutableStateOf<PaywallContext?>(null)
    var paywallNote by mutableStateOf<String?>(null)

    fun openPaywall(c: PaywallContext, note: String? = null) {
        // A call without a note clears any earlier note.
        paywallNote = note; paywall = c
    }
    var help by mutableStateOf(false)
    var regenerate by mutableStateOf(false)
    var tour by mutableStateOf(false)
    var received by mutableStateOf(false)
    var receivedOrder by mutableStateOf<String?>(null)
}
