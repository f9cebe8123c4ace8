/*
 * Renders one word as a tappable chip whose colors follow emphasis, the playhead and the picked
 * state, and which can swap to an inline text field for editing. Tapping an unpicked chip passes
 * the word id and the chip's window bounds to onMenu. Tapping a picked chip enters edit mode.
 * Editing ends on the keyboard's Done action or on focus loss. Either way the text is trimmed and
 * passed to controller.setWordText only when it is non-empty and changed, and onEditDone is then
 * called.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.shell.LocalSheetShown
import com.rentaro.core.model.TWord

/**
 * Fixed colors used only by the emphasis and playhead-active chip states below.
 */
private val Yellow400 = Color(0xFFFDC700)
private val Yellow200 = Color(0xFFFFF085)
private val Green900 = Color(0xFF0D542B)
private val Green200 = Color(0xFFB9F8CF)
private val Green500 = Color(0xFF00C950)

@Composable
internal fun WordChip(
    controller: EditorController,
    word: TWord,
    picked: Boolean,
    onMenu: (String, Rect) -> Unit,
    editNow: Boolean = false,
    onEditDone: () -> Unit = {},
) {
    // Only the chip whose span covers the playhead lights up.
    val sheetShown = LocalSheetShown.current
    // Keyed on the span so the derived state is rebuilt when the word's timing changes. The span
    // is half-open: with startMs 1000 and endMs 1400, srcMs 1000 lights the chip and 1400 does
    // not, so two words sharing a boundary never light together.
    val active by remember(word.startMs, word.endMs) {
        // No highlight at all while the sheet isn't shown.
        derivedStateOf { sheetShown() && controller.track.srcMs()
                .let { it >= word.startMs && it < word.endMs } }
    }
    // A one-slot array holds the chip's latest placement. Writing to it does not trigger
    // recomposition, and the tap handler reads it at tap time for current bounds.
    val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Inline edit mode: a BasicTextField swapped in place of the Text.
    // [editNow] starts the chip already editing.
    var editing by remember { mutableStateOf(false) }
    // Only a true editNow switches editing on. A later false does not leave edit mode; only commit
    // does that.
    LaunchedEffect(editNow) { if (editNow) editing = true }
    // Emphasis wins the bg/text, then playhead-active, then the plain
    // chip; a picked chip gets an amber fill and border on top.
    val bg: androidx.compose.ui.graphics.Color
    val textColor: androidx.compose.ui.graphics.Color
    val leftover: androidx.compose.ui.graphics.Color
    when {
        word.emphasis -> {
            bg = Green900.a(0.6f)
            textColor = Green200
            leftover = Green500.a(0.5f)
        }
        active -> {
            bg = Yellow400.a(0.15f)
            textColor = Yellow200
            leftover = Yellow400.a(0.25f)
        }
        else -> {
            bg = Color.Transparent
            textColor = word.color?.let { Color(it) } ?: W.Zinc200
            leftover = Color.Transparent
        }
    }
    // Picking overrides only the border and fill. textColor still comes from the branch above, so
    // a picked emphasized chip keeps its green text.
    val borderColor = if (picked) {
        W.Amber400.a(0.7f)
    } else {
        leftover
    }
    val shape = r6
    val chipModifier = Modifier
        .onPlaced { coords[0] = it }
        .clip(shape)
        .background(if (picked) W.Amber400.a(0.1f) else bg)
        .border(1.dp, borderColor, shape)
        .pointerInput(word.id, picked) {
            detectTapGestures(
                onTap = {
                    if (picked) {
                        editing = true
                    } else {
                        // Before the chip has been placed the slot is null, and the tap does
                        // nothing.
                        coords[0]?.let { placed -> onMenu(word.id, placed.boundsInWindow()) }
                    }
                },
            )
        }
    Box(modifier = chipModifier, contentAlignment = Alignment.TopStart) {
    if (editing) {
        // The state is created fresh each time edit mode opens, because this branch leaves
        // composition when editing is false. The full-text selection means typing replaces the
        // whole word.
        var textState by remember {
            mutableStateOf(
                TextFieldValue(word.text, TextRange(0, word.text.length)),
            )
        }
        val focusRequester = remember { FocusRequester() }
        // Leaves edit mode and hands the edited text to the controller.
        fun commit() {
            // For example, "  hello " becomes "hello". Blank or unchanged text leaves the word as
            // it was, but still exits edit mode and calls onEditDone.
            val text = textState.text.trim()
            // The focus listener checks editing. Clearing it here means a focus loss that follows
            // Done does not commit a second time.
            editing = false
            if (text.isNotEmpty() && text != word.text) {
                controller.setWordText(word.id, text)
            }
            onEditDone()
        }
        // Focus is requested once, after the field enters composition. The focus loss that follows
        // later is what commits.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        BasicTextField(
            value = textState,
            onValueChange = { textState = it },
            modifier = Modifier
                .focusRequester(focusRequester)
                .widthIn(min = 30.dp)
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .onFocusChanged { state ->
                    if (!state.isFocused && editing) {
                        // Moving focus elsewhere saves the edit, just as Done does.
                        commit()
                    }
                },
            textStyle = TextStyle(
                color = W.White,
                fontSize = 13.sp,
                fontWeight = Wt.semibold,
                fontFamily = Fonts.geist,
            ),
            cursorBrush = SolidColor(W.Amber400),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { commit() },
            ),
        )
    } else {
        // Display mode shows the word on a single line, with the same padding as the edit field.
        T(
            word.text,
            size = 13f,
            color = textColor,
            weight = Wt.semibold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            leading = 1.375f,
            maxLines = 1,
        )
    }
    }
}
