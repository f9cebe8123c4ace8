/*
 * Builds two collapsible style sections, one for glow and one for spacing. Each reads its current
 * values from b.ov and writes changes by passing a copy-transform lambda to b.text. Each section
 * also has a trailing reset button that nulls its fields, and an apply-to-all button that passes
 * the section's field names to b.applyToAll.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.GlowCfg
import kotlin.math.roundToInt

// ── Glow section ─────────────────────────────────────────────────────────────

@Composable
private fun GlowSection(b: StyleBind) {
    val glow = b.ov.glow
    val on = glow != null
    Section("Glow", b.isOpen("glow"), { b.toggle("glow") },
        trailing = { ResetBtn(glow != null) { b.text { it.copy(glow = null) } } }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ToggleRow("Glow", on) { enabled ->
                b.text {
                    // Turning glow on builds a GlowCfg that reuses any prior hex, falling back to
                    // b.accentHex. It keeps a prior strength only if it is above zero, so a stored
                    // 0 becomes 50. Turning glow off sets glow to null.
                    it.copy(glow = if (enabled) GlowCfg(
                        hex = glow?.hex ?: b.accentHex,
                        strength = glow?.strength?.takeIf { s -> s > 0f } ?: 50f
                    ) else null)
                }
            }
            if (glow != null && on) {
                ColorField("Colour", glow.hex, onChange = { h -> b.text("glow") { it.copy(glow = glow.copy(hex = h)) } })
                // The positional arguments give 5 to 100 in steps of 5, with 50 matching the
                // strength that onReset writes. The label rounds the value to a whole number.
                SliderRow("Strength", glow.strength, 5f, 100f, 5f, 50f, { it.roundToInt().toString() },
                    onReset = { b.text { it.copy(glow = glow.copy(strength = 50f)) } },
                    onChange = { v -> b.text("glows") { it.copy(glow = glow.copy(strength = v)) } })
            }
        }
        // Only the glow key is sent, so spacing values are left alone.
        ApplyToAllButton(b.captionCount) { b.applyToAll(setOf("glow")) }
    }
}

// ── Spacing section ──────────────────────────────────────────────────────────

@Composable
private fun SpacingSection(b: StyleBind, open: Boolean, toggle: () -> Unit) {
    // This is true when any one of the three spacing fields is set. It is passed to ResetBtn
    // together with a reset that nulls all three fields.
    val any = b.ov.letterSpacing != null || b.ov.wordSpacing != null || b.ov.lineSpacing != null
    Section("Spacing", open, toggle,
        trailing = {
            ResetBtn(any) { b.text { it.copy(letterSpacing = null, wordSpacing = null, lineSpacing = null) } }
        }
    ) {
        // Sliders work in px; values are converted back with pxToA before storing.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val baseA = b.a.lineHeightA
            // Bounds and step are written in stored units, converted with b.aToPx. An unset letter
            // spacing shows as 0.
            SliderRow(
                "Letter spacing",
                b.aToPx(b.ov.letterSpacing ?: 0f), b.aToPx(-0.06f), b.aToPx(0.2f), b.aToPx(0.005f), 0f,
                { EditorVm.fmtA(it) },
                onReset = { b.text { it.copy(letterSpacing = null) } },
                onChange = { v -> b.text { it.copy(letterSpacing = b.pxToA(v)) } }
            )
            SliderRow(
                "Word spacing",
                b.aToPx(b.ov.wordSpacing ?: 0f), b.aToPx(0f), b.aToPx(0.6f), b.aToPx(0.01f), 0f,
                { EditorVm.fmtA(it) },
                onReset = { b.text { it.copy(wordSpacing = null) } },
                onChange = { v -> b.text { it.copy(wordSpacing = b.pxToA(v)) } }
            )
            // Line spacing falls back to baseA, not 0, so an unset value shows the base line
            // height.
            SliderRow(
                "Line spacing",
                b.aToPx(b.ov.lineSpacing ?: baseA), b.aToPx(0.6f), b.aToPx(2.0f), b.aToPx(0.02f), b.aToPx(baseA),
                { EditorVm.fmtA(it) },
                onReset = { b.text { it.copy(lineSpacing = null) } },
                onChange = { v -> b.text { it.copy(lineSpacing = b.pxToA(v)) } }
            )
        }
        // Sends all three spacing keys together.
        ApplyToAllButton(b.captionCount) { b.applyToAll(setOf("letterSpacing", "wordSpacing", "lineSpacing")) }
    }
}
