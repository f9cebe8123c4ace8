/*
 * A numeric input for the editor inspector: a label that nudges the value by dragging, beside a
 * single-line text field parsed as a Float. Both paths clamp to min..max and report through
 * onChange. The caller owns the value and passes it back, which rebuilds the shown text. The last
 * typed string is kept so that a value returning from the caller does not reformat text mid-edit.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import kotlin.math.roundToInt

// A labelled numeric field: dragging the label scrubs the value, the text field edits it.
@Composable
fun ScrubBox(
    letter: String,
    value: Float,
    modifier: Modifier,
    onChange: (Float) -> Unit,
    min: Float = -200f,
    max: Float = 200f,
    step: Float = 0.5f,
) {
    // pointerInput(Unit) starts its gesture coroutine once, so these updated-state holders let it
    // read the latest callback and value rather than those from the first composition.
    val currentOnChange by rememberUpdatedState(onChange)
    val currentValue by rememberUpdatedState(value)
    // Keyed on value, so a new value from outside, such as a scrub, replaces the text, unless
    // the new value is the one the typed text gives.
    val lastTyped = remember { arrayOfNulls<String>(1) }
    // Example: typing "1." gives 1f, which comes back as value and matches, so "1." stays. Typing
    // "300" is sent as 200, which differs from 300, so the text becomes "200".
    var editText by remember(value) {
        mutableStateOf(lastTyped[0]?.takeIf { it.toFloatOrNull()?.coerceIn(min, max) == value } ?: fmtNum(value))
    }

    Row(
        modifier = modifier
            .surface(
                W.white(0.06f), W.white(0.08f),
                r6,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Drag label — horizontal drag adjusts value directly
        Box(
            modifier = Modifier
                .pointerInput(Unit) {
                    detectHorizontalDragGestures { change, dragAmount ->
                        change.consume()
                        // Only the sign of the drag is used, so each drag event moves exactly one
                        // step however far the pointer went. A zero amount counts as negative.
                        val delta = if (dragAmount > 0) step else -step
                        val newVal = (currentValue + delta).coerceIn(min, max)
                        currentOnChange(newVal)
                    }
                }
                .padding(start = 6.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        ) {
            T(letter, 10.5f, W.zinc400, Wt.semibold)
        }
        // Editable text
        BasicTextField(
            value = editText,
            onValueChange = { s ->
                lastTyped[0] = s
                editText = s
                s.toFloatOrNull()?.let { n ->
                    currentOnChange(n.coerceIn(min, max))
                }
            },
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            textStyle = TextStyle(
                color = W.white,
                fontSize = 11.sp,
                fontFamily = Fonts.geistMono,
            ),
            singleLine = true,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(W.amber400),
        )
    }
}

/**
 * Whole values show without decimals (3f gives "3"). Others are rounded to one decimal, so 2.46f
 * becomes 24.6, rounds to 25 and shows as "2.5".
 */
private fun fmtNum(v: Float): String {
    val r = v.toInt()
    return if (v == r.toFloat()) r.toString() else "${(v * 10).roundToInt() / 10f}"
}
