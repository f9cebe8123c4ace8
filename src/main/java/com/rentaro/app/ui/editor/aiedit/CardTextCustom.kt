/*
 * Provides a single-line card text field plus private helpers that apply edits through
 * AiEditController.custom, each passing a function that copies the current AiCustom. The field
 * keeps a local draft seeded from the committed value, or from the planned text when there is
 * none. It reports changes upward only through onCommit, so the caller owns the stored value. The
 * helpers treat a missing key in a collapse map as open.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.aiedits.AiEditController
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.AiCustom

/**
 * A key that was never stored counts as open, so sections start expanded until first toggled.
 */
private fun isOpen(map: SnapshotStateMap<String, Boolean>, key: String): Boolean =
    map[key] ?: true

private fun toggle(map: SnapshotStateMap<String, Boolean>, key: String) {
    // The first toggle of an unseen key stores false, collapsing it.
    map[key] = !isOpen(map, key)
}

/**
 * The index must lie within variants, or the list lookup throws IndexOutOfBoundsException.
 */
private fun setCustomFromList(ctrl: AiEditController, variants: List<String>, index: Int) {
    ctrl.custom { it.copy(soundVariant = variants[index]) }
}

/**
 * Turning follow on clears hideFollow and sets followAccount to null when follow is non-null,
 * otherwise to the default text; turning it off only sets hideFollow and leaves followAccount as
 * it was.
 */
private fun setCustomFollow(ctrl: AiEditController, follow: String?, value: Boolean) {
    ctrl.custom {
        if (value) it.copy(hideFollow = false, followAccount = if (follow != null) null else "Follow for more")
        else it.copy(hideFollow = true)
    }
}

/**
 * A non-null note wins; a null note falls back to the same rule used when enabling follow.
 */
private fun setCustomNote(ctrl: AiEditController, follow: String?, note: String?) {
    ctrl.custom {
        it.copy(followAccount = note ?: if (follow != null) null else "Follow for more")
    }
}

/**
 * Text field that commits on focus loss or on Done. The text is clamped to [max] and its
 * whitespace collapsed; an empty text or one equal to [planned] commits as null.
 */
@Composable
fun CardText(value: String?, planned: String?, max: Int, onCommit: (String?) -> Unit) {
    // Keyed on value and planned, so an outside change to either replaces any unsaved draft.
    var draft by remember(value, planned) {
        mutableStateOf(value ?: planned.orEmpty())
    }
    // Holds the previous focus state, so only a focused-to-unfocused change commits, not the first
    // unfocused callback.
    var focused by remember { mutableStateOf(false) }

    fun commit() {
        // For example, "  hi\n  there " with max 5 collapses to "hi there" and is then cut to "hi
        // th"; trimming runs before the cut.
        val cleaned = draft.replace(Regex("\\s+"), " ").trim().take(max)
        val v = if (cleaned.isEmpty() || cleaned == planned) null else cleaned
        // Skips the callback when the result matches the current value, so an unchanged text is
        // not reported.
        if (v != value) onCommit(v)
    }

    Box(
        Modifier
            .fillMaxWidth()
            .surface(
                bg = W.white(0.04f),
                border = W.white(0.08f),
                shape = r8,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The hint is drawn beneath the field in the same Box only while the draft is empty.
        if (draft.isEmpty()) {
            T(planned ?: "Type the words", size = 11.5f, color = W.zinc600, maxLines = 1)
        }
        BasicTextField(
            value = draft,
            onValueChange = { draft = it.take(max) },
            textStyle = TextStyle(
                color = W.zinc100,
                fontSize = 11.5.sp,
                fontFamily = Fonts.geist,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                commit()
            }),
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { f ->
                    if (focused && !f.isFocused) {
                        commit()
                    }
                    // Assigned after the check so the comparison above sees the previous state.
                    focused = f.isFocused
                },
            cursorBrush = SolidColor(W.amber400),
        )
    }
}
