/*
 * Deletes the line at index through the controller, then sets selected to -1, which matches no
 * line index.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

internal class DeleteLineAction(
    private val controller: EditorController,
    private val index: Int,
    private val selected: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        controller.edit { DeleteLineEdit(index)(it) }
        selected.value = -1
    }
}
