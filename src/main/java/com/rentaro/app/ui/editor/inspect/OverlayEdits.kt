/*
 * Turns inspector edits on an overlay into editor patches: each setter hands its value to the
 * keyer's change under a field name, and the callback patches a copy of the overlay through
 * patchOverlay, whose "ov-" prefixed key keeps undo steps apart per field. A composable row picks
 * a blend mode from a fixed list of key and label pairs, shows the current key's label, and
 * reports the picked key through a callback, keeping its menu's open state in remembered local
 * state.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.Overlay

// ── Overlays ─────────────────────────────────────────────────────────────────

/** Patches [overlay] as [f] makes it, one undo step per field [key]. */
internal fun patchOverlay(editor: TrackEditor, overlay: Overlay, key: String, f: (Overlay) -> Overlay) =
    editor.patchOverlay(overlay.id, "ov-$key", f)

/**
 * The same name "w" serves as the keyer field and as the undo key, so width edits group apart from
 * position and rotation edits.
 */
internal fun overlayInspectorWidth(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("w", value) { v ->
        patchOverlay(editor, overlay, "w") { it.copy(w = v) }
    }
}

internal fun overlayInspectorX(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("x", value) { v ->
        patchOverlay(editor, overlay, "x") { it.copy(x = v) }
    }
}

internal fun overlayInspectorY(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("y", value) { v ->
        patchOverlay(editor, overlay, "y") { it.copy(y = v) }
    }
}

/**
 * Rotation uses "rot" both for the keyer and for the undo key, and the callback copies its value
 * into the overlay's rot field.
 */
internal fun overlayInspectorRotation(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("rot", value) { v ->
        patchOverlay(editor, overlay, "rot") { it.copy(rot = v) }
    }
}

// The slider works in percent; the keyer and the overlay store 0..1.
internal fun overlayInspectorOpacity(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    // The keyer field is "opacity" while the undo key is "op"; a slider value of 40 reaches the
    // keyer as 0.4.
    keyer.change("opacity", value / 100.0f) { v ->
        patchOverlay(editor, overlay, "op") { it.copy(opacity = v) }
    }
}

/// Dropdown row for picking a blend mode by key; an unknown key shows as "Normal".
@Composable
private fun BlendRow(value: String, onChange: (String) -> Unit) {
    // The list order is the menu order; each pair's first part is the stored key and its second
    // part is the label shown.
    val modes = listOf(
        "normal" to "Normal", "darken" to "Darken", "multiply" to "Multiply", "color-burn" to "Colour burn",
        "lighten" to "Lighten", "screen" to "Screen", "color-dodge" to "Colour dodge", "plus-lighter" to "Add",
        "overlay" to "Overlay", "soft-light" to "Soft light", "hard-light" to "Hard light",
        "difference" to "Difference", "exclusion" to "Exclusion",
        "hue" to "Hue", "saturation" to "Saturation", "color" to "Colour", "luminosity" to "Luminosity",
    )
    // Starts closed and is remembered across recompositions of this row.
    var expanded by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        T("Blend", 11.0f, W.zinc400, modifier = Modifier.width(88.dp))
        // The Box anchors the dropdown to the trigger row so the menu opens from its top-start
        // corner.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .surface(bg = W.white(0.05f), border = W.white(0.08f), shape = r6)
                    .press { expanded = !expanded }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A linear search over the pairs, so a value of "plus-lighter" shows "Add".
                T(modes.firstOrNull { it.first == value }?.second ?: "Normal", 11.5f, W.white, modifier = Modifier.weight(1f))
                Lucide("ChevronDown", 12.dp, W.zinc400)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                containerColor = W.menu,
            ) {
                // The current key is drawn white and the rest zinc; a click calls onChange before
                // closing, even when the picked key equals the current one.
                modes.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { T(label, 11.5f, if (key == value) W.white else W.zinc400) },
                        onClick = {
                            onChange(key)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
