/*
 * ColorField shows a label, a colour swatch and a hex text box, and reports an opaque ARGB colour
 * through onColor from either the picker or typing. The swatch opens the picker, which shows only
 * while its local flag is set and sheetShown() returns true. The text state is rebuilt whenever
 * the incoming argb changes. That rebuild reuses the last typed string only when it produced that
 * exact colour, so the caller echoing a typed value back does not reformat the user's entry.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.shell.sheetShown
import com.rentaro.app.ui.editor.style.ColorPickerDialog

// Colour field: a hex entry with a swatch that opens a picker sheet.
@Composable
fun ColorField(label: String, argb: Int, onColor: (Int) -> Unit) {
    // Keyed on argb, so a colour set from outside, such as the picker, replaces the typed text,
    // while a colour committed from the field keeps the text that produced it.
    // Alpha is dropped (0x8012AB34 shows "12AB34").
    var typed by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var text by remember(argb) {
        // Example: typing "abc" reports 0xFFAABBCC and stores (0xFFAABBCC, "ABC"). When argb comes
        // back as 0xFFAABBCC, the pair matches, so the field keeps "ABC" instead of showing
        // "AABBCC".
        mutableStateOf(typed?.takeIf { it.first == argb }?.second ?: "%06X".format((argb and 0xFFFFFF)))
    }
    var showPicker by remember { mutableStateOf(false) }

    if (showPicker && sheetShown()) {
        // The picker gets a lowercase "#rrggbb" with alpha stripped. A confirmed value counts only
        // if exactly six hex digits follow the optional "#", and its alpha is forced to 0xFF.
        val hex = "#%06x".format((argb and 0xFFFFFF))
        ColorPickerDialog(
            current = hex,
            onDismiss = { showPicker = false },
            onConfirm = { picked ->
                val clean = picked.removePrefix("#")
                if (clean.length == 6)
                    clean.toIntOrNull(16)?.let { rgb ->
                        onColor((0xFF shl 24) or rgb)
                    }
            },
        )
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 88dp label width starts the entry box at the same offset whatever the label
        // length.
        T(label, size = 11f, color = W.zinc400, modifier = Modifier.width(88.dp))
        Row(
            modifier = Modifier.weight(1f)
                .surface(W.white(0.04f), W.white(0.07f), RoundedCornerShape(12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch paints the full argb, alpha included, and a press on it raises the picker
            // flag.
            Box(
                Modifier
                    .padding(4.dp)
                    .size(28.dp)
                    .surface(Color(argb), W.white(0.12f), RoundedCornerShape(8.dp))
                    .press { showPicker = true },
            )
            T("#", size = 10f, color = W.zinc600)
            // Text is updated on every keystroke, even when invalid, so partial input stays
            // visible. onColor fires only at three or six parseable digits. Letters outside hex,
            // such as "12G", pass the filter, but toIntOrNull returns null, so nothing is
            // reported.
            BasicTextField(
                value = text,
                onValueChange = { s ->
                    val clean = s.uppercase().filter { it.isLetterOrDigit() }.take(6)
                    text = clean
                    // Three-digit shorthand expands to six digits (ABC -> AABBCC)
                    val expanded = if (clean.length == 3) clean.map { "$it$it" }.joinToString("") else clean
                    if (expanded.length == 6) expanded.toIntOrNull(16)?.let { rgb ->
                        val color = (0xFF shl 24) or rgb
                        // The pair is stored before onColor so the recomposition keyed on the new
                        // argb can find it.
                        typed = color to clean
                        onColor(color)
                    }
                },
                textStyle = TextStyle(color = W.white, fontSize = 11.sp, fontFamily = Fonts.geistMono),
                singleLine = true,
                cursorBrush = SolidColor(W.amber400),
                modifier = Modifier.padding(start = 4.dp, end = 8.dp).weight(1f),
            )
        }
    }
}
