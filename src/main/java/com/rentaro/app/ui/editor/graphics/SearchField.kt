/*
 * Renders a one-line search input whose text belongs to the caller: each edit goes out through
 * onChange, and the shown text comes back as query. A local focus flag, set by the text field's
 * focus callback, picks the border colour. The placeholder and the clear control both depend on
 * whether query is empty, so they swap when the caller feeds back a new value.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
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

// Search box of the graphics tab, with a focus highlight and a clear button.
@Composable
internal fun SearchField(query: String, total: Int, onChange: (String) -> Unit) {
    // Kept across recompositions by remember, starting false so the border begins unhighlighted.
    var focused by remember { mutableStateOf(false) }
    // The border colour is read from focused here, so each focus change recomposes this box.
    Box(Modifier.fillMaxWidth().height(36.dp)
        .surface(W.white(0.06f), if (focused) W.Amber400.a(0.4f) else W.white(0.08f), R8)) {
        // search glyph
        Box(Modifier.align(Alignment.CenterStart).padding(start = 10.dp)) {
            Lucide("Search", 14.dp, W.Zinc500)
        }
        // reserve space for the leading glyph
        BasicTextField(
            value = query, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(color = W.White, fontSize = 12.sp, fontFamily = Fonts.geist),
            cursorBrush = SolidColor(W.Amber400),
            modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart).padding(start = 32.dp, end = 28.dp)
                .onFocusChanged { focused = it.isFocused },
            decorationBox = { inner ->
                if (query.isEmpty()) {
                    // The hint shows only while query is empty; for example, a total of 12 reads
                    // "Search all 12 graphics".
                    T("Search all $total graphics", 12f, W.Zinc500, maxLines = 1)
                }
                inner()
            },
        )
        // The text field's 28dp end padding leaves room for this 6dp inset plus the 20dp button,
        // which totals 26dp.
        if (query.isNotEmpty()) {
            // The press lambda passes an empty string to onChange, so once the caller applies it,
            // this button goes away and the hint returns.
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 6.dp).size(20.dp)
                .press { onChange("") },
                contentAlignment = Alignment.Center) {
                Lucide("X", 12.dp, W.Zinc500)
            }
        }
    }
}
