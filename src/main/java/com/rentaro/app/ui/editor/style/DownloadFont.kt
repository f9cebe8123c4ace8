/*
 * Ensures the font is available, then selects its family or stores the failure message.
 */
package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.compose.runtime.MutableState

/** Downloads the chosen font, then selects it. */
suspend fun downloadFont(
    context: Context,
    font: CustomFonts.Font,
    onSelect: (String?) -> Unit,
    error: MutableState<String>,
    picking: MutableState<String?>,
) {
    runCatching { CustomFonts.ensure(context, font) }
        .onSuccess { onSelect(font.family) }
        .onFailure { error.value = it.message ?: "Font download failed" }
    // Runs after either outcome, so the pending pick clears even when ensure throws.
    picking.value = null
}
