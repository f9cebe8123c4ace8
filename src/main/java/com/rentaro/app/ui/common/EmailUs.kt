/*
 * Draws a floating circular button whose tap passes the current Android context to mail. The
 * composable keeps no state of its own. The click lambda captures the context read during
 * composition.
 */
package com.rentaro.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.auth.mail
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

/**
 * Round "email us" button: a small Mail icon in a circular amber chip, kept above the
 * navigation bar. Tapping it calls [mail] with the current context.
 */
@Composable
fun EmailUsButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Modifier order matters. The caller's modifier, the insets and the 16dp padding come before
    // size. So the visible circle is 50dp inside an 82dp square (50 + 2 × 16), plus the
    // navigation-bar inset. The shadow is added before the surface so it draws beneath it.
    Box(
        modifier = modifier
            .navigationBarsPadding()
            .padding(16.dp)
            .size(50.dp)
            .shadow(elevation = 16.dp, shape = CircleShape, ambientColor = W.black(0.5f), spotColor = W.black(0.5f))
            .surface(bg = W.menu.a(0.95f), border = W.white(0.10f), shape = CircleShape)
            .press(pressScale = 0.94f, shape = CircleShape, onClick = { mail(context) }),
        contentAlignment = Alignment.Center,
    ) {
        // A 36dp chip in the 50dp circle leaves a 7dp ring of the outer surface showing ((50 − 36)
        // / 2).
        Box(
            modifier = Modifier.size(36.dp).surface(bg = W.amber500, border = null, shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Lucide("Mail", 16.dp, W.black, stroke = 2.4f)
        }
    }
}
