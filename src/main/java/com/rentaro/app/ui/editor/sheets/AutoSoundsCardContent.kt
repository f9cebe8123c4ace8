/*
 * Builds two card bodies whose taps call into a shared AiTools: three buttons for fixed sound
 * amounts plus an optional removal action, and a language picker with a translate button. No state
 * is kept here; the chosen language lives in tools.lang.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.aitools.AiTools

// Content of the automatic sounds card in aiCards: one button per amount,
// plus a way to remove the automatic sounds once there are any.
@Composable
internal fun AutoSoundsCardContent(tools: AiTools) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each pair links the level passed to autoSounds with its label, so tapping "Some"
            // calls autoSounds("medium").
            for ((level, label) in listOf("light" to "A few", "medium" to "Some", "heavy" to "Many")) {
                // weight(1f) gives each of the three boxes an equal share of the row.
                Box(
                    Modifier
                        .weight(1f)
                        .surface(W.white(0.06f), W.white(0.08f), R6)
                        .press(shape = R6) { tools.autoSounds(level) }
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    T(label, 11f, W.zinc200, Wt.semibold, maxLines = 1)
                }
            }
        }
        // Shown only while hasAutoSfx() is true.
        if (tools.hasAutoSfx()) {
            Off("Take the automatic ones off") { tools.removeAutoSounds() }
        }
    }
}

// Content of the translation card in aiCards.
@Composable
internal fun TranslateCardContent(tools: AiTools) {
    // The pick is written straight back to tools.lang.
    LanguagePick(tools.lang) { tools.lang = it }
    Go("Translate") { tools.translate() }
}
