/*
 * Edits one business detail (name, phone or handle), chosen by key, in the editor's AI edit panel.
 * The text lives in a local draft seeded from the project's stored details. It is committed
 * through saveDetail when focus leaves the field, the keyboard Done action fires, or the Save box
 * is pressed. A dev navigation value can scroll the matching field into view.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController

@Composable
internal fun DetailInput(controller: EditorController, key: String) {
    // Name allows up to 40 characters, phone up to 24, handle up to 32.
    val placeholder = if (key == "name") "e.g. Skyline Homes"
        else if (key == "phone") "e.g. +91 98200 12345"
        else "e.g. @skylinehomes"
    // Any key other than "name" or "phone" falls to the handle branch, so an unknown key such as
    // "email" gets the handle placeholder, the 32-character limit and the handle value.
    val limit = if (key == "name") 40 else if (key == "phone") 24 else 32
    val details = controller.project.aiEdit.details
    // A null stored value becomes the empty string, so the placeholder shows and save compares the
    // draft against "".
    val initial = when(key){
        "name"->details.name ?: ""
        "phone"->details.phone ?: ""
        else->details.handle ?: ""
    }
    // Keyed on initial, so when the stored detail changes the draft is rebuilt from it and any
    // unsaved typing is replaced. The state object itself, not just its text, is handed to
    // saveDetail.
    val draft = remember(initial) { mutableStateOf(initial) }
    var value by draft
    // Persists on blur, keyboard Done or the Save button.
    val focusManager = LocalFocusManager.current
    // Tracks the previous focus state so that only a focused-to-unfocused change saves; a first
    // callback reporting no focus leaves it false and does nothing.
    var hadFocus by remember { mutableStateOf(false) }
    fun save(reason: String) {
        // Blur, Done and Save all reach here, so an unchanged value never calls saveDetail.
        if (value == initial) return
        saveDetail(key, initial, controller, draft, reason)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).surface(W.white(0.1f), null, r6).padding(8.dp, 4.dp)) {
            // Drawn in the same Box as the field, so it sits under the empty text field only while
            // the draft is empty.
            if (value.isEmpty()) T(placeholder, 12f, W.white(0.3f), maxLines = 1)
            // Scroll this field into view when a dev nav targets its key
            // (`detail_<key>`).
            val fieldReq = remember { BringIntoViewRequester() }
            // Restarts whenever AiEditDev.show changes; only the field whose key matches scrolls,
            // then it clears show so the scroll does not repeat.
            LaunchedEffect(AiEditDev.show) { if (AiEditDev.show == "detail_$key") { fieldReq.bringIntoView(); AiEditDev.show = null } }
            // take(limit) also trims pasted text: pasting 30 characters into phone keeps the first
            // 24.
            BasicTextField(value, { v ->
                value = v.take(limit)
            }, AiEditDev.place(Modifier.bringIntoViewRequester(fieldReq), "detail $key field").fillMaxWidth().onFocusChanged { state ->
                // Saves on blur (focused → not).
                if (hadFocus && !state.isFocused) save("leaving the field")
                // Assigned after the check so the comparison sees the old state. The Done action
                // resets this to false before clearing focus, so the blur that follows does not
                // save a second time.
                hadFocus = state.isFocused
            }, textStyle = TextStyle(color = W.white, fontSize = 12.sp, fontFamily = Fonts.geist), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { hadFocus = false; save("the keyboard Done key"); focusManager.clearFocus() }), singleLine = true, cursorBrush = SolidColor(W.white))
        }
        // Pressing Save leaves focus in the field, so a later blur still passes through save.
        Box(Modifier.surface(W.white(0.9f), null, r6).press{ save("Save") }.padding(10.dp, 4.dp)) { T("Save", 11f, W.zinc900, Wt.semibold) }
    }
}
