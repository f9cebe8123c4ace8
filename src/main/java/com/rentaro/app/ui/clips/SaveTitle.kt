package com.rentaro.app.ui.clips

/** Saves the title and style; closes on success, else shows the returned error. */
internal suspend fun saveTitle(
    onSave: suspend (String, String) -> String?,
    onClose: () -> Unit,
    text: androidx.compose.runtime.MutableState<String>,
    style: androidx.compose.runtime.MutableState<String>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
) {
    val error = onSave(text.value, style.value)
    // Cleared on both outcomes, before closing or showing the error.
    saving.value = false
    if (error == null) onClose() else err.value = error
}
