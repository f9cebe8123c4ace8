/*
 * Builds the caption editor's emphasis section: a mode switch, colour, size, font, weight, casing
 * and underline controls, and an apply-to-all button. Each control reads the current EmphasisStyle
 * and writes a modified copy through bind.emphasis, passing either a string key or null. A field
 * left null falls back to a default, such as the accent colour or size 1.4, so every reset simply
 * sets its field to null.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.core.fonts.FontList
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.FontFaceSel
import com.rentaro.render.captions.style.StyleMath

/**
 * Returns the section body as a composable lambda that captures em, so every control displays that
 * snapshot and derives its changes from it.
 */
@Composable
internal fun emphasisSectionContent(bind: StyleBind, em: EmphasisStyle): @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only templates that StyleMath.isHero accepts enable Spotlight; Emphasise is always
            // enabled.
            val isHero = StyleMath.isHero(bind.templateId)
            // Mode "spotlight" selects index 1, and any other mode, including null, selects 0;
            // choosing Emphasise stores a null mode rather than a string.
            SiteSegmented(
                options = listOf("Emphasise", "Spotlight"),
                selected = if (em.mode == "spotlight") 1 else 0,
                enabledOf = { if (it == 0) true else isHero },
                onSelect = { bind.emphasis(null) { e -> e.copy(mode = if (it == 1) "spotlight" else null) } },
            )
            // With no override the field shows bind.accentHex, and reset is offered only once hex
            // is set.
            ColorField("Colour", em.hex ?: bind.accentHex, resetting = em.hex != null,
                onReset = { bind.emphasis(null) { it.copy(hex = null) } }, onChange = { bind.emphasis { e -> e.copy(hex = it) } })
            // Size runs from 1× to 3× in steps of 0.1; a null size displays as 1.4, formatted
            // "1.4×".
            SliderRow("Size", em.size ?: 1.4f, 1f, 3f, 0.1f, 1.4f, format = { String.format("%.1f×", it) },
                hasOverride = em.size != null, onReset = { bind.emphasis(null) { it.copy(size = null) } },
                onChange = { bind.emphasis("esize") { e -> e.copy(size = it) } })
            // The leading null entry means "use the text's own font"
            val emOpts: List<String?> = listOf(null) + FontList.emphasisOptions(bind.ov.fontFamily)
            // If the shown family is not in the list, indexOf gives -1, which is coerced to 0, so
            // "Same as text" is selected.
            val emSel = emOpts.indexOf(FontList.emphasisShown(em.fontFamily)).coerceAtLeast(0)
            SelectRow("Font", emOpts.map { it ?: "Same as text" }, emSel,
                hasOverride = em.fontFamily != null, onReset = { bind.emphasis(null) { it.copy(fontFamily = null) } },
                onSelect = { i ->
                    emphasisFontSelect(bind, emOpts, i)
                })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // FaceSelect reports a weight and italic pair, or null, which clears fontFace.
                    FaceSelect(
                        "Template default",
                        weight = em.fontFace?.weight,
                        italic = em.fontFace?.italic,
                        onChange = { bind.emphasis(null) { e -> e.copy(fontFace = it?.let { p -> FontFaceSel(p.first, p.second) }) } },
                        label = "Weight",
                    )
                }
                ResetBtn(em.fontFace != null, { bind.emphasis(null) { it.copy(fontFace = null) } })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RowLabel("Case")
                // Underline is stored only as true or null, never false, so turning it off removes
                // the override.
                CasingButtons(em.casing, em.underline == true,
                    onCasing = { c -> bind.emphasis(null) { e -> e.copy(casing = c) } },
                    onUnderline = { u -> bind.emphasis(null) { e -> e.copy(underline = if (u) true else null) } })
            }
            ApplyToAllButton(bind.captionCount) {
                // Make this emphasis the style-wide one and drop per-line emphasis overrides
                bind.ctl.edit { p ->
                    val ls = p.style.lines
                    // Line styles left empty once their emphasis is removed are dropped from the
                    // map entirely.
                    val newLines = ls.mapValues { (_, s) -> s.copy(emphasis = null) }.filterValues { !it.isEmpty }
                    p.copy(style = p.style.copy(emphasis = em, lines = newLines))
                }
            }
        }
    }

/** Sets the emphasised words' font to option [i] of [options]; null follows the text's font. */
internal fun emphasisFontSelect(bind: StyleBind, options: List<String?>, i: Int) =
    bind.emphasis("efont") { it.copy(fontFamily = options.getOrNull(i)) }
