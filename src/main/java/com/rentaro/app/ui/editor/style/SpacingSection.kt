/*
 * Renders two collapsible style panels for caption text. The spacing panel reads overrides from
 * `bind.ov`, shows one slider per spacing field, and writes each change back through `bind.text`,
 * storing null whenever the value equals that slider's default so the field stays unset. The word
 * and line sliders are hidden when `aiEditByDesign` returns true for the template. The emphasis
 * panel works out whether any emphasis field is set, for its reset button, and hands its body to
 * `emphasisSectionContent`.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import java.util.Locale

@Composable
internal fun SpacingSection(bind: StyleBind, expanded: Boolean, onToggle: () -> Unit) {
    val o = bind.ov
    // The reset button is enabled only while at least one of the three spacing fields holds an
    // override.
    val hasAny = o.letterSpacing != null || o.wordSpacing != null || o.lineSpacing != null
    Section(
        title = "Spacing",
        open = expanded,
        onToggle = onToggle,
        trailing = { ResetBtn(enabled = hasAny) { bind.text { it.copy(letterSpacing = null, wordSpacing = null, lineSpacing = null) } } },
    ) {
        // A value equal to its slider default is stored as null.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val ls = bind.ov.letterSpacing ?: 0f
            SliderRow("Letter spacing", ls, -2f, 12f, 0.5f, 0f, { trimNum(it) },
                onReset = { bind.text { it.copy(letterSpacing = null) } },
            ) { v -> bind.text("ls") { it.copy(letterSpacing = if (v == 0f) null else v) } }
            if (!aiEditByDesign(bind.templateId, "wordSpacing")) {
                val ws = bind.ov.wordSpacing ?: 6f
                SliderRow("Word spacing", ws, 0f, 30f, 1f, 6f, { it.roundToInt().toString() },
                    hasOverride = bind.ov.wordSpacing != null,
                    onReset = { bind.text { it.copy(wordSpacing = null) } },
                ) { v -> bind.text("ws") { it.copy(wordSpacing = if (v == 6f) null else v) } }
            }
            if (!aiEditByDesign(bind.templateId, "lineSpacing")) {
                val ln = bind.ov.lineSpacing ?: 1f
                // Locale.ROOT keeps "." as the decimal separator, which the trimming relies on:
                // 1.50 becomes "1.5", 0.75 stays "0.75", and 1.00 trims to "1." before ".0" is
                // added back to give "1.0".
                SliderRow("Line spacing", ln, 0.7f, 2.0f, 0.05f, 1f, { "%.2f".format(Locale.ROOT, it).trimEnd('0').let { s -> if (s.endsWith(".")) s + "0" else s } },
                    hasOverride = bind.ov.lineSpacing != null,
                    onReset = { bind.text { it.copy(lineSpacing = null) } },
                ) { v -> bind.text("lns") { it.copy(lineSpacing = if (abs(v - 1f) < 0.001f) null else v) } }
            }
            // The note appears only while a word or line spacing override exists.
            if (bind.ov.wordSpacing != null || bind.ov.lineSpacing != null) Note("Word and line spacing export with the HD render.")
        }
        ApplyToAllButton(count = bind.captionCount) { bind.applyToAll(setOf("letterSpacing", "wordSpacing", "lineSpacing")) }
    }
}

@Composable
internal fun EmphasisSection(bind: StyleBind, expanded: Boolean, onToggle: () -> Unit) {
    val e = bind.emph
    // These six fields are exactly the ones the reset below clears, so the button is enabled only
    // when that reset would change something.
    val isSet = e.hex != null || e.size != null || e.fontFamily != null ||
        e.fontFace != null || e.casing != null || e.underline != null
    Section("Emphasised words", expanded, onToggle,
        trailing = {
            ResetBtn(enabled = isSet) {
                bind.emphasis(null) {
                    it.copy(hex = null, size = null, fontFamily = null, fontFace = null, casing = null, underline = null)
                }
            }
        },
        content = emphasisSectionContent(bind, e),
    )
}
