package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.runtime.MutableState

// This file holds one part of the RetouchPanel top-level functions. It contains the
// small helpers the panel uses to toggle a section and to write values into its state.

private fun toggleSection(onToggle: (Boolean) -> Unit, expanded: Boolean) {
    // The callback receives the new value, the negation of the current one, so callers store it as
    // given rather than flipping it again.
    onToggle(!expanded)
}

/**
 * A null value is stored as-is.
 */
private fun setIndexValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole map is replaced, not edited in place.
 */
private fun setFlagMapOne(state: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    state.value = value
}

private fun setFlagMapTwo(state: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    state.value = value
}

private fun setNameValue(state: MutableState<String>, value: String) {
    state.value = value
}
