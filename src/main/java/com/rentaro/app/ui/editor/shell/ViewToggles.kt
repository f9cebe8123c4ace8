package com.rentaro.app.ui.editor.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** View toggles of the editor: grid and safe-area overlays. */
class ViewToggles {
    var grid by mutableStateOf(false)
    var safeArea by mutableStateOf(false)
    /**
     * Read from both state values, so readers observe changes to either.
     */
    val any get() = grid || safeArea
}
