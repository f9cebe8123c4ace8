/*
 * Flips the shared split-mode flag, which CaptionWordRow checks each time a word is tapped.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

internal class ToggleSplitModeAction(
    private val splitMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        splitMode.value = !splitMode.value
    }
}
