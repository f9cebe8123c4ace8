/*
 * Renders the per-word styling rows, and each control writes an edited copy of TextOverrides
 * through bind.text. The font and face rows read wordSt, so they show the caption fallback and
 * disable their reset buttons when the word has no value of its own. The casing, underline, strike
 * and spacing rows read st instead. A local flag opens an inline font list under the font row.
 * Toggles store null when switched off, so off means no override rather than an explicit false.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.FontFaceSel
import com.rentaro.core.model.TextOverrides

/** Per-word text override controls: font, face, casing, strike through and letter spacing. */
@Composable
internal fun ColumnScope.wordInspectorSection(
  st: TextOverrides,
  bind: StyleBind,
  wordSt: TextOverrides?,
  controller: EditorController,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // Held with remember, so the open state survives recomposition but is lost when the section
    // leaves composition.
    var fontPickerOpen by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      RowLabel("Font")
      FontButton(wordSt?.fontFamily, "Same as the caption", fontPickerOpen, modifier = Modifier.weight(1f)) { fontPickerOpen = !fontPickerOpen }
      ResetBtn(enabled = wordSt?.fontFamily != null) { bind.text { it.copy(fontFamily = null) } }
    }
    if (fontPickerOpen) {
      // Caps the inline font list at 300 dp tall.
      Box(
        modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).surface(W.black(0.3f), W.white(0.08f), R12),
        contentAlignment = Alignment.TopStart,
      ) {
        // Picking a family writes it to the word but leaves the panel open; only the font button
        // toggles it shut.
        FontsPanel(controller, wordSt?.fontFamily, onSelect = { family -> bind.text { it.copy(fontFamily = family) } })
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
      Box(modifier = Modifier.weight(1f)) {
        // The callback gets a nullable weight and italic pair: null clears fontFace, and any pair
        // becomes a FontFaceSel.
        FaceSelect(
          none = "Same as the caption",
          weight = wordSt?.fontFace?.weight,
          italic = wordSt?.fontFace?.italic,
          label = "Weight",
        ) { face -> bind.text { it.copy(fontFace = face?.let { p -> FontFaceSel(p.first, p.second) }) } }
      }
      ResetBtn(enabled = wordSt?.fontFace != null) { bind.text { it.copy(fontFace = null) } }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      RowLabel("Casing")
      CasingButtons(
        st.casing,
        underline = st.underline == true,
        onCasing = { v -> bind.text { it.copy(casing = v) } },
        onUnderline = { on -> bind.text { it.copy(underline = if (on) true else null) } },
      )
    }
    ToggleRow("Strike through", st.strike == true) { on -> bind.text { it.copy(strike = if (on) true else null) } }
    // A missing override shows as 0, inside the slider range of -2 to 12 in 0.5 steps; only this
    // write passes the key "wls" to bind.text.
    SliderRow(
      label = "Letter spacing",
      value = st.letterSpacing ?: 0f,
      min = -2f, max = 12f, step = 0.5f, default = 0f, format = { trimNum(it) },
      onReset = { bind.text { it.copy(letterSpacing = null) } },
      // Zero clears the override instead of storing it.
      onChange = { v -> bind.text("wls") { it.copy(letterSpacing = if (v == 0f) null else v) } },
    )
  }
}
