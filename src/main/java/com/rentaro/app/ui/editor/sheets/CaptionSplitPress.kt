/*
 * Handles the split action for caption i by applying one controller edit built from the text
 * field's current value, then handing control back through done.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionListEdits

/** Split the caption at the cursor and close the editor. */
private suspend fun captionSplitPress(
    ctl: EditorController,
    done: () -> Unit,
    saved: MutableState<Boolean>,
    i: Int,
    v: MutableState<TextFieldValue>,
) {
    // Raised before the edit runs, so the flag is already true by the time done is called.
    saved.value = true
    // The lambda gets the current project p and passes the selection start as the cursor offset
    // along with the field's full text.
    ctl.edit { p ->
        CaptionListEdits.splitAtCursor(
            p,
            i,
            v.value.selection.start,
            v.value.text,
        )
    }
    done()
}
