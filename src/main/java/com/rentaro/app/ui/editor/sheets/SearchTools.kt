/*
 * Renders a one-line search box: a search icon on the left, the text field, and a clear button on
 * the right. The caller owns the query, so each edit and each clear tap go out through onChange,
 * and the field shows only the query passed back in. Focus is kept locally and only changes the
 * border colour.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

/**
 * Rounding for the clear button's press area, tighter than the outer box.
 */
private val R4 = RoundedCornerShape(4.dp)


@Composable
internal fun SearchTools(query: String, onChange: (String) -> Unit) {
    // Set by onFocusChanged on the text field; remember keeps it across recompositions.
    var focused by remember { mutableStateOf(false) }
    // The fixed 36dp height lets the icon and clear button sit centred over the field by alignment
    // alone.
    Box(Modifier.fillMaxWidth().height(36.dp).surface(bg = W.white(0.06f), border = if (focused) W.amber400.a(0.4f) else W.white(0.08f), shape = R8)) {
        Box(Modifier.align(Alignment.CenterStart).padding(start = 10.dp)) {
            Lucide("Search", 14.dp, W.zinc500)
        }
        // Start padding 32dp clears the icon (10dp inset + 14dp icon = 24dp), and end padding 28dp
        // clears the clear button (6dp inset + 20dp box = 26dp).
        BasicTextField(
            value = query,
            onValueChange = onChange,
            readOnly = false,
            textStyle = TextStyle(color = W.white, fontSize = 12.sp, fontFamily = Fonts.geist),
            singleLine = true,
            cursorBrush = SolidColor(W.amber400),
            decorationBox = { inner ->
                // Placeholder shown while the query is empty
                if (query.isEmpty()) T("Search tools", 12f, W.zinc500, maxLines = 1)
                inner()
            },
            modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart).padding(start = 32.dp, end = 28.dp).onFocusChanged { focused = it.isFocused },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
        )
        // Clear sends "" through onChange, so the field empties only once the caller passes that
        // back as query.
        if (query.isNotEmpty()) {
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 6.dp).size(20.dp).press(shape = R4) { onChange("") }, contentAlignment = Alignment.Center) {
                Lucide("X", 12.dp, W.zinc500)
            }
        }
    }
}
