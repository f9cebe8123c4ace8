/*
 * Draws the font row of a style editor: a family button, a weight selector and a reset button. All
 * three read the current overrides from bind.ov and write changes back by passing copy transforms
 * to bind.text. A saved local flag, toggled by the family button, shows a fonts panel capped at
 * 300dp below the row. While that panel is open and a family is set, fontNote is shown under it.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.FontFaceSel

// Font family button, weight selector and reset; the fonts panel opens below the row.
@Composable
internal fun FontRows(
    controller: EditorController,
    bind: StyleBind,
    fontNote: String,
) {
    // rememberSaveable keeps the open state across recreation, so the panel stays open after a
    // configuration change.
    var fontsOpen by rememberSaveable { mutableStateOf(false) }
    val fontFamily = bind.ov.fontFamily
    BasicRow(label = "Font") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FontButton(
                fontFamily,
                "Template default",
                fontsOpen,
                Modifier.weight(1f),
                { fontsOpen = !fontsOpen },
            )
            FaceSelect(
                "Weight",
                bind.ov.fontFace?.weight?.takeIf { it > 0 },
                bind.ov.fontFace?.italic,
                Modifier.width(96.dp),
            ) { pair ->
                bind.text { it.copy(fontFace = pair?.let { p -> FontFaceSel(p.first, p.second) }) }
            }
            ResetBtn(fontFamily != null || bind.ov.fontFace != null) {
                bind.text { it.copy(fontFamily = null, fontFace = null) }
                // Reset also closes the panel, because it clears the family the panel was editing.
                fontsOpen = false
            }
        }
    }
    if (fontsOpen) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp)
                .surface(W.black(0.3f), W.white(0.08f), r12),
            contentAlignment = Alignment.TopStart,
        ) {
            // Picking a family only writes fontFamily, leaving the panel open.
            FontsPanel(controller, fontFamily) { f -> bind.text { it.copy(fontFamily = f) } }
        }
        if (fontFamily != null) {
            T(fontNote, 10f, W.zinc500, leading = 1.375f)
        }
    }
}
