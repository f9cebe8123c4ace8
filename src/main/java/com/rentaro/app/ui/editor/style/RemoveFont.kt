package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.compose.runtime.MutableState

/** Deletes a font file and drops it from the list, clearing the selection if it was selected. */
suspend fun removeFont(
    context: Context,
    font: CustomFonts.Font,
    select: Boolean,
    onSelect: (String?) -> Unit,
    fonts: MutableState<List<CustomFonts.Font>>,
) {
    CustomFonts.delete(context, font)
    if (select) onSelect(null)
    // List minus drops only the first element equal to font.
    fonts.value = fonts.value - font
}
