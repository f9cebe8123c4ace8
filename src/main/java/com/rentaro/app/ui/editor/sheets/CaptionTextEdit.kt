/*
 * Shows an inline single-line editor for one caption line, prefilled with that line's words joined
 * by spaces. Typed text is kept in local TextFieldValue state. The keyboard's Done action or
 * losing focus runs save, which may write the text back through the controller and then calls
 * done. Pressing the scissors icon writes the text and calls done directly. A remembered saved
 * flag is shared by both paths, so the controller is written to at most once while this composable
 * stays composed.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.ResolvedLine

@Composable
internal fun CaptionTextEdit(controller: EditorController, i: Int, line: ResolvedLine, done: () -> Unit) {
    // Pre-select the existing text so typing replaces what was there.
    val initial = line.words.joinToString(" ") { it.text }
    // TextRange(0, initial.length) selects the whole string. For the words "Hello" and "world",
    // initial is "Hello world" and the selection covers 0 to 11.
    var tfv by remember { mutableStateOf(TextFieldValue(initial, TextRange(0, initial.length))) }
    // Focus the field as soon as it composes.
    val focusRequester = remember { FocusRequester() }
    // The Unit key makes the focus request run once, on first composition, rather than on every
    // recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // save, the focus listener and the icon press all read this flag, so a focus loss after Done
    // or after an icon press returns without saving again.
    var saved by remember { mutableStateOf(false) }
    fun save() {
        if (saved) return
        saved = true
        // The write happens only when captionEditAdded returns a non-null, non-empty value. done
        // runs whether or not anything was written.
        val added = captionEditAdded(tfv.text, initial)
        if (!added.isNullOrEmpty()) controller.replaceEditedLineWithText(i, tfv.text)
        done()
    }

    // Single-line input; Done or losing focus saves the edit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = tfv,
            // Keep the caption on one line by replacing newlines with spaces.
            onValueChange = { tfv = it.copy(text = it.text.replace("\n", " ")) },
            singleLine = true,
            cursorBrush = SolidColor(W.amber400),
            textStyle = TextStyle(color = W.white, fontSize = 13.sp,
                fontWeight = Wt.semibold, fontFamily = Fonts.geist),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .drawBehind {
                    // Amber underline at 60% opacity along the bottom of the field.
                    val editDivider = a(W.amber400, 0.60f)
                    // The rect starts 1dp above the bottom edge and is 1dp tall, so it ends
                    // exactly at the bottom. For example, a height of 40px at density 2 gives y =
                    // 38 and a bar 2px tall.
                    val y = size.height - 1.dp.toPx()
                    drawRect(editDivider, topLeft = Offset(0f, y), size = Size(size.width, 1.dp.toPx()))
                }
                .padding(bottom = 2.dp)
                .onFocusChanged { if (!it.isFocused && !saved) save() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { save() })
        )
        // onPress fires on touch-down, not on release. This path writes tfv.text without the
        // captionEditAdded check that save uses, then calls done.
        Box(modifier = Modifier.clip(r6).pointerInput(Unit) {
            detectTapGestures(onPress = {
                if (!saved) {
                    saved = true
                    controller.replaceEditedLineWithText(i, tfv.text)
                }
                done()
            })
        }.padding(4.dp), contentAlignment = Alignment.TopStart) { Lucide("Scissors", 12.dp, W.zinc500) }
    }
}
