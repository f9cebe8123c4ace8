package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.input.TextFieldValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.touch.Learn
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.TWord

/**
 * Only the first slot counts; a null or detached layout gives Rect.Zero.
 */
internal fun wordChipBounds(layouts: Array<LayoutCoordinates?>): Rect =
    layouts[0]?.takeIf { it.isAttached }?.boundsInWindow() ?: Rect.Zero

private var MutableState<Boolean>.wordChipFlag: Boolean get() = value; set(v) { value = v }
private var MutableState<TextFieldValue>.wordChipText: TextFieldValue get() = value; set(v) { value = v }

// Save the trimmed text as the word's new text when it is non-empty and differs,
// recording the old/new pair as a learned spelling; then clear the flag and call onDone.
private fun commitWordChipEdit(
    word: TWord, controller: EditorController, onDone: () -> Unit,
    textState: MutableState<TextFieldValue>, flagState: MutableState<Boolean>,
) {
    val new = textState.wordChipText.text.trim()
    // Comparison uses the trimmed text, so whitespace-only input never blanks the word and added
    // spaces alone count as no change.
    if (new.isNotEmpty() && new != word.text) {
        Learn.spelling(controller, word.text, new)
        controller.edit { TimelineEdits.editWordText(it, word.id, new) }
    }
    // Runs on every path, including empty or unchanged text, so cancelling still closes the
    // editor.
    flagState.wordChipFlag = false; onDone()
}
