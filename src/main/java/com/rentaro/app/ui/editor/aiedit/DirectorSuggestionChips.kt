/*
 * Shows each string in a JSON array as a round-bordered chip in a flow row, and tapping a chip
 * sends its text through the editor's AI edit. The busy, error and ask states belong to the caller
 * and are shared with it: busy guards against overlapping requests, error holds the latest result,
 * and ask is the input text.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/** Sends a note to the AI editor; ignored while a request is running or when the note is blank. */
private fun sendDirectorNotes(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    controller: EditorController,
    ask: MutableState<String>,
    text: String,
) {
    if (busy.value || text.isBlank()) return
    // Set before launching, so a second tap while the request runs stops at the guard above.
    busy.value = true
    error.value = null
    scope.launch {
        // A null result counts as success; any other value is kept as the error to show.
        error.value = controller.aiEdit.ask(text)
        // Reset whether the request failed or not, so the user can retry.
        busy.value = false
        // The input is only cleared when the request succeeded
        if (error.value == null) ask.value = ""
    }
}

@Composable
private fun FlowRowScope.DirectorSuggestionChips(
    array: JSONArray,
    scope: CoroutineScope,
    controller: EditorController,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ask: MutableState<String>,
) {
    for (i in 0 until array.length()) {
        val s = array.getString(i)
        // Keyed on the chip text, so the lambda is rebuilt when the text changes; busy, error and
        // ask are not keys, so the lambda keeps the state objects it first captured.
        val onClick = remember(scope, controller, s) {
            {
                sendDirectorNotes(
                    scope = scope,
                    busy = busy,
                    error = error,
                    controller = controller,
                    ask = ask,
                    text = s,
                )
            }
        }
        Box(
            modifier = Modifier
                .border(1.dp, W.white(0.08f), CircleShape)
                .press(!busy.value, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T(s, 10f, W.zinc400)
        }
    }
}
