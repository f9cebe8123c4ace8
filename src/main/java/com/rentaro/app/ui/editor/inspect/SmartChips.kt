/*
 * Renders the editor's canvas-background controls, plus a reusable row of toggle chips.
 * CanvasControls keeps no state of its own. Every pick or edit goes out through onCanvas as a new
 * CanvasSettings or as null, and the caller must pass that value back in as canvas for the view to
 * change. The segment picker decides the mode, and the mode decides whether a colour field, a blur
 * slider or nothing appears beneath it.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.CanvasSettings
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.SliderRow

// ── Shared render pieces ──────────────────────────────────────────────────────

/** Flow row of toggle chips; chips whose label is in [on] are highlighted. */
@Composable
fun SmartChips(labels: List<String>, on: Set<String> = emptySet(), onClick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEach { label ->
            val active = label in on
            Row(
                modifier = Modifier.surface(
                    bg = if (active) W.amber400.a(0.1f) else W.white(0.04f),
                    border = if (active) W.amber400.a(0.5f) else W.white(0.08f),
                    shape = R6,
                ).press(onClick = remember(onClick, label) { { onClick(label) } }).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (active) Box(Modifier.size(6.dp).background(W.amber400, CircleShape))
                T(label, 11f, if (active) W.amber200 else W.zinc300, maxLines = 1)
            }
        }
    }
}

// ── Canvas ────────────────────────────────────────────────────────────────────

/**
 * What fills the frame where the picture does not: black, a solid colour or a
 * blur. Choosing "Black" clears the settings to null; "Colour" and "Blur" carry
 * over the current colour or blur value when there is one.
 */
@Composable
fun CanvasControls(canvas: CanvasSettings?, onCanvas: (CanvasSettings?) -> Unit) {
    // A null canvas and a null bg both count as "black".
    val mode = canvas?.bg ?: "black"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val labels = listOf("Black", "Colour", "Blur")
        val modes = listOf("black", "color", "blur")
        // An unknown bg string makes indexOf return -1, and in that case no mode-specific control
        // is shown below. Keying on canvas keeps the lambda reading the current colour and blur
        // values when it builds the next settings.
        SegSm(labels, modes.indexOf(mode), onSelect = remember(onCanvas, canvas) {
            { i ->
                onCanvas(
                    when (i) {
                        // "Black" clears back to null.
                        0 -> null
                        // Moving from Blur to Colour keeps canvas.color if it is set, and
                        // otherwise uses the fixed default.
                        1 -> CanvasSettings(bg = "color", color = canvas?.color ?: 0xFF111827.toInt())
                        else -> CanvasSettings(bg = "blur", blur = canvas?.blur ?: 40f)
                    },
                )
            }
        })
        when (mode) {
            "color" -> {
                // The mode can only be "color" when canvas is non-null, so the !! cannot fail
                // here.
                val c = canvas!!
                ColorField("Colour", c.color, remember(onCanvas, canvas) { { v -> onCanvas(canvas.copy(color = v)) } })
            }
            "blur" -> {
                val c = canvas!!
                // The value label is rounded to a whole number, so 39.6 shows as "40".
                SliderRow("Blur", c.blur, 1f, 100f, 1f, 40f, { it.roundToInt().toString() }) {
                    onCanvas(c.copy(blur = it))
                }
            }
        }
        Help("What shows where the picture does not fill the frame. It is the whole video's.")
    }
}
