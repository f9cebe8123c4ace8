/*
 * Marks the line at index as the one being edited by storing that index in editing.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

private class StartEditAction(
    private val index: Int,
    private val editing: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = index
    }
}
