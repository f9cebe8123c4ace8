package com.rentaro.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

/** A text style of [size] sp that ignores the system font scale. */
@Composable
internal fun fixedSp(size: Float): TextStyle = TextStyle(fontSize = (size / LocalDensity.current.fontScale).sp)

/** A save button's content: a small spinner while [saving], else [label]. */
@Composable
internal fun SaveButtonContent(saving: Boolean, label: String) {
    if (saving) CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
    else Text(label, fontWeight = FontWeight.Bold)
}

/** The social sign-in button: Kakao's yellow with dark text. */
@Composable
internal fun KakaoLoginBanner(onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .surface(Color(0xFFFEE500), null, R12)
            .press(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Continue with Kakao", color = Color(0xFF191919), fontWeight = FontWeight.SemiBold)
    }
}
