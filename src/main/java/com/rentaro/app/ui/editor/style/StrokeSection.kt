/*
 * Edits the stroke of a caption's text style. A null stroke means none. Turning the stroke on
 * creates a black one at opacity 100 and width 2. Each control passes the current config and its
 * new value to a setter that writes through bind. The gradient stop helpers keep the selected stop
 * index in a MutableIntState and give onChange a new list rather than changing the old one.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.GradientStop
import com.rentaro.core.model.StrokeCfg

// The gradient stop helpers and the stroke section of the text style editor. The stroke setters
// it calls (strokeOpacity, strokeColor, strokeDefaultWidth, strokeWidthSlider, strokeAlign) stand
// in WordSectionSetters.kt, and trimNum in TrimNum.kt.

private fun selectedIndex(state: MutableIntState): Int = state.intValue
private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun indexValue(state: MutableIntState): Int = state.intValue

// Replaces the colour of the selected stop.
private fun setSelectedStopHex(
    onChange: (List<GradientStop>) -> Unit,
    stops: List<GradientStop>,
    state: MutableIntState,
    h: String,
) {
    // mapIndexed keeps the list's size and order, so with three stops and index 1 selected only
    // the middle stop gets the new hex.
    onChange(stops.mapIndexed { i, stop -> if (i == selectedIndex(state)) stop.copy(hex = h) else stop })
}

// Drops the selected stop and selects the first one.
private fun removeSelectedStop(
    onChange: (List<GradientStop>) -> Unit,
    stops: List<GradientStop>,
    state: MutableIntState,
) {
    // With stops [a, b, c] and index 2 selected this gives [a, b].
    onChange(stops.filterIndexed { i, _ -> i != selectedIndex(state) })
    // This must run after the filter, which reads the selection; resetting first would drop stop 0
    // instead.
    setSelectedIndex(state, 0)
}

// ── Stroke section ────────────────────────────────────────────
@Composable
internal fun StrokeSection(bind: StyleBind, open: Boolean, onToggle: () -> Unit) {
    val stroke = bind.ov.stroke
    // Reset is enabled only while a stroke exists, and it clears the stroke just as the toggle
    // does.
    Section("Stroke", open, onToggle,
        trailing = { ResetBtn(enabled = stroke != null, onReset = { bind.text { it.copy(stroke = null) } }) }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ToggleRow("Text stroke", stroke != null) { on ->
                bind.text { it.copy(stroke = if (on) StrokeCfg("#000000", 100f, 2f) else null) }
            }
            stroke?.let { s ->
                ColorField("Colour", s.hex, opacity = s.opacity,
                    onOpacity = { strokeOpacity(bind, s, it) },
                    onChange = { strokeColor(bind, s, it) })
                // Width runs from 0.5 to 12 in steps of 0.5, and the reset value 2 matches the
                // width of a new stroke.
                SliderRow("Width", s.width, 0.5f, 12f, 0.5f, 2f, { trimNum(it) },
                    onReset = { strokeDefaultWidth(bind, s) },
                    onChange = { strokeWidthSlider(bind, s, it) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    RowLabel("Placement")
                    // Only "center" selects the second segment; any other position shows Outside.
                    SiteSegmented(listOf("Outside", "Center"), if (s.position == "center") 1 else 0,
                        Modifier.weight(1f)) { strokeAlign(bind, s, it) }
                }
            }
        }
        // Only the stroke key goes to applyToAll.
        ApplyToAllButton(bind.captionCount) { bind.applyToAll(setOf("stroke")) }
    }
}
