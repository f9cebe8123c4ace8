/*
 * Renders one labelled, single-line text row in which local edits are held in Compose state and
 * only sent upward on commit. The parent-supplied value seeds that local text. The reset button
 * bypasses the field and clears the value outright.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.style.ResetBtn

// Labelled single-line text field with a reset button. Edits are committed when the
// field loses focus or the IME "Done" action fires; a blank value is committed as null.
@Composable
internal fun DetailRow(
    label: String,
    value: String?,
    max: Int,
    placeholder: String,
    onChange: (String?) -> Unit,
) {
    // Keyed on value, so when the parent passes a new value (for instance null after a reset) the
    // local text is rebuilt from it and any uncommitted edits are dropped.
    val state = remember(value) { mutableStateOf(value.orEmpty()) }
    // Tracks whether the field had focus, so a commit happens only on a real focus loss.
    val isFocused = remember { mutableStateOf(false) }

    fun commit() {
        // Trim runs before the length cap, so "  abc " with max 2 commits "ab", and a
        // whitespace-only entry commits null.
        val v = state.value.trim().take(max).ifEmpty { null }
        // Skipping equal results avoids redundant callbacks, such as an empty field blurring while
        // value is already null.
        if (v != value) onChange(v)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        T(
            label,
            11f,
            W.zinc400,
            modifier = Modifier.width(88.dp).padding(top = 6.dp),
            maxLines = 1,
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .surface(W.white(0.06f), W.white(0.08f), r6)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder sits under the text field in the same TopStart box, so it shows
            // through only while the local text is empty.
            if (state.value.isEmpty()) T(placeholder, 11f, W.zinc600, maxLines = 1)
            BasicTextField(
                value = state.value,
                onValueChange = { state.value = it.take(max) },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    // An unfocused report that follows no focused one does not commit.
                    if (isFocused.value && !it.isFocused) commit()
                    isFocused.value = it.isFocused
                },
                textStyle = TextStyle(color = W.white, fontSize = 11.sp, fontFamily = Fonts.geist),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit() }),
                singleLine = true,
                cursorBrush = SolidColor(W.amber400),
            )
        }
        // Enabled only while a committed value exists.
        ResetBtn(enabled = value != null) { onChange(null) }
    }
}
