/*
 * Wraps content in a Material 3 dark theme mapped from the fixed palette in C, so Material
 * components pick up these colours.
 */
package com.rentaro.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun RentaroTheme(content: @Composable () -> Unit) {
    // Roles not set here, such as secondary, keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.Accent,
            onPrimary = C.OnAccent,
            background = C.Bg,
            surface = C.Panel,
            onSurface = C.Text,
            surfaceVariant = C.Raised,
            onSurfaceVariant = C.Muted,
            error = C.Danger,
            outline = C.Line,
        ),
        content = content,
    )
}
