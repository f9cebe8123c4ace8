/*
 * Builds the stroke and background panels of the style editor as Compose content. Each control
 * reads the config it was given and writes edits back through StyleBind.text as a transform that
 * copies the override; some calls also pass a tag such as "stroke" or "strokew". A stroke counts
 * as on only when its width is non-null, and the background controls appear only when a background
 * config exists.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.StrokeCfg
import kotlin.math.roundToInt

@Composable
private fun ColumnScope.strokeSectionContent(
    bind: StyleBind,
    cfg: StrokeCfg?,
) {
    // A StrokeCfg whose width is null counts as off, so the cfg object being present is not
    // enough.
    val enabled = cfg?.width != null
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text("Enabled", fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            color = NeoTokens.TextDim, modifier = Modifier.weight(1f))
        Switch(checked = enabled, onCheckedChange = { on ->
            if (on) bind.text {
                it.copy(stroke = (it.stroke ?: StrokeCfg()).copy(width = 2f))
            } else bind.text { it.copy(stroke = null) }
        })
    }
    if (enabled && cfg != null) {
        // The reset button clears only the color inside the stroke override and leaves width and
        // alignment alone.
        TeColorRow("Color", cfg.color,
            nominal = Theme.foregroundColor(bind.cat.theme),
            resetBtn = { color -> StyleResetBtn(bind, color, "stroke") { ov -> ov.stroke?.copy(color = null) } }) { h ->
            bind.text("stroke") { it.copy(stroke = cfg.copy(color = h)) }
        }
        TeLabel("Width")
        // This slider changes widthNorm over 0 to 10, separately from the width slider below.
        ChipSlider(cfg.widthNorm, 0f, 10f, fmtInt) { f ->
            bind.text { it.copy(stroke = cfg.copy(widthNorm = f)) }
        }
        // Resets the stroke width to its default of 2.
        ResetBtn(cfg.width != 2f) {
            bind.text { it.copy(stroke = cfg.copy(width = 2f)) }
        }
        ChipSlider(cfg.width, 0f, 10f, fmtInt) { f ->
            bind.text("strokew") { it.copy(stroke = cfg.copy(width = f)) }
        }
        if (cfg.width != null) {
            TeLabel("Alignment")
            // Index 1 maps to "center" and any other index maps to "outside", matching the order
            // of the list.
            OptionPicker(cfg.align, listOf("outside", "center"), cap, { i ->
                bind.text { it.copy(stroke = cfg.copy(align = if (i == 1) "center" else "outside")) }
            })
        }
    }
}

@Composable
private fun BackgroundSection(b: StyleBind, open: Boolean, toggle: () -> Unit) {
    val cfg = b.ov.background
    Section("Background", open, toggle, trailing = {
        // Clears the whole background override.
        ResetBtn(cfg != null) { b.text { it.copy(background = null) } }
    }) {
        backgroundSectionContent(b, cfg)
    }
}

@Composable
private fun ColumnScope.backgroundSectionContent(bind: StyleBind, cfg: BackgroundCfg?) {
    // With a null config the section body renders nothing.
    if (cfg != null) {
        TeLabel("Shape")
        OptionPicker(
            current = cfg.shape,
            options = listOf("pill", "rect"),
            label = cap,
            onSelect = { i -> bind.text { it.copy(background = cfg.copy(shape = if (i == 0) "pill" else "rect")) } },
        )
        TeLabel("Color")
        ColorOrInherit(
            value = cfg.color,
            nominal = Theme.foregroundColor(bind.cat.theme),
            onTextCommit = { c -> bind.text { it.copy(background = cfg.copy(color = c)) } },
        )
        TeLabel("Alpha")
        // Alpha is stored as a Double but the slider works in Float. The label rounds the value to
        // a whole percent, so 0.456 becomes 45.6 and is shown as "46%".
        ChipSlider(cfg.alpha.toFloat(), 0f, 1f,
            { "${(it * 100).roundToInt()}%" },
            { a -> bind.text { it.copy(background = cfg.copy(alpha = a.toDouble())) } })
        TeLabel("Peak inflation")
        // Peak inflation uses the same Float-to-Double conversion and percent label as alpha.
        ChipSlider(cfg.peakInflation.toFloat(), 0f, 1f,
            { "${(it * 100).roundToInt()}%" },
            { p -> bind.text { it.copy(background = cfg.copy(peakInflation = p.toDouble())) } })
    }
}
