package com.rentaro.app.ui.editor.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.TWord

/** Saves the edit card: the selected [word]'s text, else caption [line]'s, when it changed from
 *  [original]; then closes the card. */
internal fun editCardSave(original: String, word: TWord?, controller: EditorController, line: Int?, value: MutableState<TextFieldValue>) {
    val text = value.value.text.trim()
    if (text != original.trim()) {
        if (word != null) { if (text.isNotEmpty()) controller.edit { TimelineEdits.editWordText(it, word.id, text) } }
        else if (line != null) controller.edit { CaptionEdits.editLineText(it, line, text) }
    }
    controller.smallSheet = null
}
