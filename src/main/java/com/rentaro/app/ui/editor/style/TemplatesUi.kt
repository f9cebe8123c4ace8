/*
 * Holds Compose state for the templates screen, so writes recompose readers; presets and the tip
 * flag are read once at construction.
 */
package com.rentaro.app.ui.editor.style

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.core.model.StylePreset

class TemplatesUi(context: Context) {
    var view by mutableStateOf(0)
    var query by mutableStateOf("")
    var naming by mutableStateOf(false)
    var name by mutableStateOf("")
    var presets by mutableStateOf(Presets.load(context))

    /**
     * Must stay above tipSeen: initializers run in declaration order and tipSeen reads prefs.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE)

    // Whether the hand-drawn tip has already been dismissed.
    var tipSeen by mutableStateOf(prefs.getString("rentaro_handdrawn_tip_seen", null) == "1")
}
