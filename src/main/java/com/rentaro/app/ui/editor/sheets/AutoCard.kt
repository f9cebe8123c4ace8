/*
 * Renders a Compose card for choosing how automatic sound clips are placed on the project
 * timeline, and for applying or clearing them. Intensity and style are hoisted: the caller
 * supplies both and gets changes back through onIntensity and onStyle, while only the dropdown's
 * open flag is local state. The card reads the timeline's sfx list to count auto clips, and that
 * count changes the header, the button text and whether Remove appears. Applying hands the
 * controller and the current choices to runAuto, while Remove edits the timeline directly.
 * StyledMenuItem builds each row of the style dropdown.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.shell.sheetShown
import com.rentaro.core.sfx.AutoSfx

// Draws the auto-sounds card: its intensity choices, its style picker and its add/remove action.
@Composable
internal fun AutoCard(controller: EditorController, intensity: String, style: String, onIntensity: (String) -> Unit, onStyle: (String) -> Unit, canAuto: Boolean) {
    val sfx = controller.project.timeline.sfx
    // Only clips flagged auto are counted. For example, 5 clips with 3 auto give "3 placed", the
    // label "Redo auto sounds" and a visible Remove button; with 0 auto clips the label reads "Add
    // auto sounds" and Remove is hidden.
    val autoCount = sfx.count { it.auto }
    // Kept across recompositions by remember; it is set back to false on dismiss and after a style
    // is picked.
    var styleOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth()
            .surface(W.violet400.a(0.05f), W.violet400.a(0.20f), R12).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Lucide("Wand2", 14.dp, W.violet300)
            T("Auto sounds", 11.5f, Color(0xFFEDE9FE), weight = Wt.Semibold, modifier = Modifier.weight(1f))
            if (autoCount > 0) T("$autoCount placed", 10f, Color(0xFFDDD6FF).a(0.8f))
        }
        T(
            "A whoosh into the hook, then only the moments an editor would mark: money, a list, a turn, the call to follow. In any language.",
            10.5f, W.zinc400, leading = 1.375f,
        )

        // Intensity picker.
        Row(
            modifier = Modifier.fillMaxWidth().surface(W.black(0.3f), null, R8).padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The lowercase key is what gets compared and reported, while the capitalised text is
            // only shown; if intensity matches no key, no chip is highlighted.
            listOf("light" to "Light", "medium" to "Medium", "heavy" to "Heavy").forEach { (key, label) ->
                val selected = key == intensity
                Box(
                    modifier = Modifier.weight(1f)
                        .surface(if (selected) W.violet400.a(0.25f) else Color.Transparent, null, R6)
                        .press(onClick = { onIntensity(key) }, shape = R6)
                        .padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    T(label, 10.5f, if (selected) Color(0xFFEDE9FE) else W.zinc500, weight = Wt.Semibold)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T("Style", 10.5f, W.zinc400)
            Box(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth().surface(W.black(0.3f), W.white(0.10f), R6)
                        .press(onClick = { styleOpen = true }).padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Precondition: style must equal one of the keys in AutoSfx.STYLES, because
                    // first throws NoSuchElementException when nothing matches.
                    val label = AutoSfx.STYLES.first { it.first == style }.second
                    T(label, 10.5f, W.zinc200, modifier = Modifier.weight(1f))
                    Lucide("ChevronDown", 12.dp, W.zinc200)
                }
                // The menu is expanded only while styleOpen is true and sheetShown() returns true,
                // so it stays hidden whenever sheetShown() is false even if styleOpen remains set.
                DropdownMenu(expanded = styleOpen && sheetShown(), onDismissRequest = { styleOpen = false }, containerColor = W.menu) {
                    // Each row closes the menu before reporting its key, and only the row matching
                    // the current style shows a check mark.
                    AutoSfx.STYLES.forEach { (key, label) ->
                        StyledMenuItem(label, onClick = { styleOpen = false; onStyle(key) }, trailing = { if (key == style) Lucide("Check", 12.dp, W.violet300) })
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // When canAuto is false the button is both dimmed (alpha 0.32 instead of 0.8) and
            // disabled through press(enabled = canAuto), so runAuto cannot be reached.
            Box(
                modifier = Modifier.weight(1f)
                    .surface(W.violet500.a(if (canAuto) 0.8f else 0.32f), null, R8)
                    .press(enabled = canAuto, onClick = { runAuto(controller, intensity, style) })
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(if (autoCount > 0) "Redo auto sounds" else "Add auto sounds", 11f, W.white.a(if (canAuto) 1f else 0.4f), weight = Wt.Bold)
            }
            if (autoCount > 0) {
                // The new timeline keeps every clip whose auto flag is false. For example, 5 clips
                // with 3 auto leave the 2 manual ones; autoCount then becomes 0 and this button
                // disappears.
                Box(
                    modifier = Modifier.surface(Color.Transparent, W.white(0.10f), R8)
                        .press(onClick = {
                            controller.track.editTimeline { it.copy(sfx = it.sfx.filter { l -> !l.auto }) }
                        }).padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    T("Remove", 11f, W.zinc300, weight = Wt.Semibold)
                }
            }
        }
    }
}

/** A menu row in the sheets' dropdowns: [label] with an optional [trailing] mark. */
@Composable
internal fun StyledMenuItem(label: String, onClick: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    // The optional trailing content is passed straight through as trailingIcon, so a null value
    // leaves the row without a trailing slot.
    androidx.compose.material3.DropdownMenuItem(
        text = { T(label, 12f, W.zinc200) },
        onClick = onClick,
        trailingIcon = trailing,
    )
}
