package com.rentaro.app.ui.editor.parity5

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.core.edit.StyleClipboard

/** The one process-wide style clipboard, held as Compose state. */
object StyleClipHolder {
    /**
     * Composables that read this recompose when the clip is replaced.
     */
    var clip by mutableStateOf<StyleClipboard.Clip?>(null)
}
