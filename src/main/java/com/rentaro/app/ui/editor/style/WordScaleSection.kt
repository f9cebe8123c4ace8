/*
 * Builds the scale controls for a word's WordTransform: a uniform scale slider wired to io under
 * key "w_s", sliders for width and height scale, and a four-way mirror picker. Uniform scale edits
 * go through scaleChange; resets and the other controls call setT with a copy that changes one
 * field, where null means the default.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.WordTransform

// Scale, per-axis scale and mirror controls for a word.
@Composable
internal fun ColumnScope.wordScaleSection(io: WordKeyIo, t: WordTransform, bind: StyleBind) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Reads the shown scale from io for "w_s", falling back to t.s, or 1× when that is null.
        val scale = io.valueAt("w_s", t.s ?: 1f)
        // The toggle callback exists only when io.can is true; reset sets s to null.
        KfSlider(
            "Scale", scale, 0.2f, 5f, 0.01f, 1f,
            remember { { s: Float -> "%.2f×".format(s) } },
            72.dp,
            io.on("w_s"),
            io.has("w_s"),
            if (io.can) ({ scaleToggle(io, scale) }) else null,
            { setT(bind) { it.copy(s = null) } },
            io.prevOf(listOf("w_s")),
            io.nextOf(listOf("w_s")),
            io.curve(listOf("w_s" to (t.s ?: 1f)), "Scale", "×"),
            { v: Float -> scaleChange(io, bind, v) },
        )
        // Width / Height: per-axis scale; 1× clears the override.
        val fmtScale: (Float) -> String = remember { { s: Float -> "%.2f×".format(s) } }
        // takeIf stores null when the value is exactly 1f, so dragging back to 1.00 removes sx
        // instead of saving it.
        SliderRow("Width scale", t.sx ?: 1f, 0.2f, 5f, 0.01f, 1f, fmtScale,
            onReset = { setT(bind) { it.copy(sx = null) } },
            onChange = { v -> setT(bind, "wsx") { it.copy(sx = v.takeIf { _ -> v != 1f }) } })
        SliderRow("Height scale", t.sy ?: 1f, 0.2f, 5f, 0.01f, 1f, fmtScale,
            onReset = { setT(bind) { it.copy(sy = null) } },
            onChange = { v -> setT(bind, "wsy") { it.copy(sy = v.takeIf { _ -> v != 1f }) } })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            RowLabel("Mirror")
            // Order matches the labels below, so a selected index maps straight to a stored value.
            val vals = listOf<String?>(null, "x", "y", "xy")
            // A mirror value not in vals gives indexOf −1, which is coerced to 0 so None shows.
            SiteSegmented(listOf("None", "Horizontal", "Vertical", "Both"),
                vals.indexOf(t.mirror).coerceAtLeast(0), Modifier.weight(1f),
                onSelect = { i -> setT(bind) { it.copy(mirror = vals[i]) } })
        }
    }
}
