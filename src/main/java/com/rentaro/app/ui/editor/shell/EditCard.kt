/*
 * Shows an edit card for either the selected word or the single selected caption line. The
 * starting text comes from the controller, and the edited value is held in local state. Cancel
 * clears the controller's smallSheet. The Save button and the keyboard's Done action both call
 * editCardSave with the original text, the word, the line index and the edited value. The title,
 * the single-line setting, the minimum line count and the hint text all depend on whether a word
 * is selected.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.RBottom16
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.TWord
import kotlin.collections.singleOrNull

@Composable
internal fun EditCard(controller: EditorController) {
    val word = controller.selectedWord()
    val line = controller.selectedLines().singleOrNull()
    // A selected word wins. If no word is selected, a single selected line gives its words joined
    // with spaces, so the words "Hello" and "world" become "Hello world". When two lines are
    // selected, singleOrNull returns null, and an out-of-range line index also gives null; both
    // cases give an empty string.
    val text = word?.text ?: line?.let { controller.lines.getOrNull(it)?.words?.joinToString(" ") { w -> w.text } } ?: ""
    // The state is keyed on text, so a new selection resets the field and drops any unsaved
    // typing. TextRange(text.length) puts the cursor at the end, which is position 11 for "Hello
    // world".
    val value = remember(text) { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is asked for only once, when the card enters composition.
    // runCatching keeps a failed focus request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The clickable with no indication and an empty action takes taps on the card without any
    // ripple. imePadding keeps the content above the on-screen keyboard.
    Column(
        Modifier.fillMaxWidth()
            .clip(RBottom16).background(W.menu).border(1.dp, W.white(.1f), RBottom16)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 12.dp).imePadding()
    ) {
        Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
            T("Cancel", 13f, W.zinc400, Wt.medium,
                Modifier.press { controller.smallSheet = null }.padding(4.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                T(if (word != null) "Fix word" else "Edit caption", 13f, W.white, Wt.bold)
            }
            Box(
                Modifier.height(36.dp)
                    .surface(W.amber500, null, R8)
                    .press(pressScale = 0.97f) { editCardSave(text, word, controller, line, value) }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) { T("Save", 13f, W.black, Wt.bold) }
        }
        // Only word edits are single-line. Captions start at three lines.
        BasicTextField(
            value = value.value,
            // Line breaks are turned into spaces so the caption stays on one line of text
            onValueChange = { value.value = it.copy(text = it.text.replace("\n", " ")) },
            textStyle = TextStyle(W.white, 16.sp, fontFamily = Fonts.Geist),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { editCardSave(text, word, controller, line, value) }),
            singleLine = word != null, minLines = if (word != null) 1 else 3,
            cursorBrush = SolidColor(W.amber400),
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth().heightIn(min = 44.dp).focusRequester(focus)
                .surface(W.white(.05f), W.amber400.a(.5f), R12)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        )
        // The hint changes to match the mode: a fixed word versus words spread over the caption.
        T(
            if (word != null) "Nubrix remembers the fix and spells it right in your next videos."
            else "The words keep their place in time; Nubrix spreads them over the caption.",
            11f, W.zinc500, modifier = Modifier.padding(top = 8.dp)
        )
    }
}
