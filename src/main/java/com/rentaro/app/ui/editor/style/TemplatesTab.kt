package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// Reads the current Android context and keeps a single TemplatesUi instance remembered
// across recompositions.
@Composable
fun rememberTemplatesUi(): TemplatesUi {
    val context = LocalContext.current
    // With no key, a later context change still returns the first instance.
    return remember { TemplatesUi(context) }
}
