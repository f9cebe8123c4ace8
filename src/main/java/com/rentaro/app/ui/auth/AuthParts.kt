package com.rentaro.app.ui.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A text style of [size] sp that ignores the system font scale. */
@Composable
internal fun fixedSp(size: Float): TextStyle = TextStyle(fontSize = (size / LocalDensity.current.fontScale).sp)

/** A save button's content: a small spinner while [saving], else [label]. */
@Composable
internal fun SaveButtonContent(saving: Boolean, label: String) {
    if (saving) CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
    else Text(label, fontWeight = FontWeight.Bold)
}
