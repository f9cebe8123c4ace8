/*
 * Provides two small editor controls: a seconds field that edits a millisecond value, and a
 * full-width row that calls flip when pressed. The field keeps its own text state. It sends parsed
 * values out through onChange and takes the outer value back in only while it is not focused.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.aitools.AiTools
import kotlin.math.roundToLong

private val R4 = RoundedCornerShape(4.dp)

@Composable
internal fun SecondsBox(ms: Long, onChange: (Long) -> Unit) {
    val value = AiTools.f1(ms / 1000.0)
    // Local text state keeps partial or invalid input visible instead of letting the parent's
    // value overwrite it on each recomposition.
    var t by remember { mutableStateOf(value) }
    var secondsFocused by remember { mutableStateOf(false) }
    // Follow the outer value only while the user is not editing the field.
    if (!secondsFocused && t != value) t = value
    // Each edit updates the text, but only finite numbers reach onChange, clamped to 0.1–100 s and
    // rounded to milliseconds: "2.345" gives 2345, "0" gives 100 and "250" gives 100000. Empty
    // text sends nothing. While focused, "0" stays on screen until focus leaves and the text
    // resyncs.
    BasicTextField(
        value = t,
        onValueChange = { v ->
            t = v
            val sec = v.toDoubleOrNull()?.takeIf { it.isFinite() }
            if (sec != null) onChange((sec.coerceIn(0.1, 100.0) * 1000).roundToLong())
        },
        modifier = Modifier
            .width(56.dp)
            .surface(W.white(0.05f), W.white(0.1f), R4)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .onFocusChanged { secondsFocused = it.isFocused },
        textStyle = TextStyle(color = W.zinc200, fontSize = 11.sp, fontFamily = Fonts.geist),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(W.amber400),
    )
}

@Composable
internal fun FillerRow(label: String, n: Int, on: Boolean, flip: () -> Unit) {
    // The whole row is the click target, so a press anywhere on it calls flip.
    Row(Modifier.fillMaxWidth().press(shape = R4, onClick = flip), verticalAlignment = Alignment.CenterVertically) {
        T(label, 11f, W.zinc300)
        // The weight makes the count take the leftover width, which pushes SmallSwitch to the
        // trailing edge.
        T(" ($n)", 11f, W.zinc500, modifier = Modifier.weight(1f))
        SmallSwitch(on)
    }
}
