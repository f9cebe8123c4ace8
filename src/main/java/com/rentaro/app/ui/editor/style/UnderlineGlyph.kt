/*
 * Draws a small underlined capital U as a glyph, tinted with whatever colour the caller passes in.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Wt

/**
 * Size, weight and font are fixed here at 12 sp, semibold and Fonts.geist, so each call changes
 * only the colour.
 */
internal val underlineGlyph: @Composable (Color) -> Unit = { c: Color ->
    Text(
        text = "U",
        style = TextStyle(
            color = c,
            fontSize = 12.sp,
            fontWeight = Wt.semibold,
            fontFamily = Fonts.geist,
            textDecoration = TextDecoration.Underline,
        ),
    )
}
