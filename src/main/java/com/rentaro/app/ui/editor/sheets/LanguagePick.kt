/*
 * Shows the chosen language in a tappable row whose tap expands a dropdown of
 * TranslateEdits.LANGUAGES. A pick goes out through onPick and closes the menu. The caller owns
 * the selection, so the label changes only when the caller passes the new string back in.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.shell.sheetShown
import com.rentaro.core.edit.TranslateEdits

/** A language dropdown whose menu is capped at 360dp and only shows while the sheet is shown. */
@Composable
internal fun LanguagePick(
  selected: String,
  onPick: (String) -> Unit,
) {
  // Only a dismiss request or a pick clears this flag; sheetShown() hides the menu without
  // changing it.
  var open by remember { mutableStateOf(false) }
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    Row(
      Modifier.fillMaxWidth()
        .surface(bg = W.white(0.06f), border = W.white(0.10f), shape = R6)
        .press(shape = R6) { open = true }
        .padding(horizontal = 8.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1 gives the label the leftover width, which keeps the chevron at the right edge,
      // and one line keeps long names from growing the row.
      T(selected, size = 12f, color = W.white, modifier = Modifier.weight(1f), maxLines = 1)
      Lucide("ChevronDown", size = 12.dp, color = W.zinc400)
    }
    DropdownMenu(
      expanded = open && sheetShown(),
      onDismissRequest = { open = false },
      modifier = Modifier.heightIn(max = 360.dp),
      containerColor = W.zinc900,
    ) {
      // The selected entry is matched by exact string equality, so a selected value not in the
      // list highlights nothing.
      TranslateEdits.LANGUAGES.forEach { lang ->
        DropdownMenuItem(
          text = { T(lang, size = 12f, color = if (lang == selected) W.amber300 else W.white) },
          onClick = { onPick(lang); open = false },
        )
      }
    }
  }
}
