/*
 * Renders the style card for the selected template, with all reads and writes going through the
 * passed StyleBind. An optional variants section lists an "Original" chip plus one chip per
 * variant. Unless the template id is in StyleMath.STYLE_LOCKED, a second section follows with
 * layout and emphasis toggles (hero templates only), colour fields (or a note for the "story"
 * family) and a Remove Style button. Each control reads its current value from bind and reports
 * changes back through a bind method.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.core.edit.TemplateRules
import com.rentaro.render.captions.style.StyleMath

/** Variant row + layout + colors + emphasis shown when a template is selected. */
@Composable
internal fun ActiveCard(bind: StyleBind) {
    val id = bind.templateId
    val vars = Variants.of(id)
    val locked = id in StyleMath.STYLE_LOCKED
    // Returning before the Column means no empty bordered frame is drawn. A locked template that
    // has variants still shows the variants section alone.
    if (vars.isEmpty() && locked) return  // nothing to style
    val hero = StyleMath.isHero(id)
    Column(
        Modifier.fillMaxWidth().clip(r12).border(1.dp, a(W.amber400, 0.35f), r12),
    ) {
        if (vars.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().background(W.black(0.18f)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                T("Variants", 10f, W.zinc500, Wt.bold, tracking = Track.widest, upper = true)
                // The line's variantId wins over the style state's. When both are null, the
                // "Original" chip is the active one.
                val activeVid = bind.line?.variantId ?: bind.st.variantId
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Passes null to applyVariant, the same null that marks this chip active.
                    VariantChip("Original", null, active = activeVid == null) { bind.applyVariant(null) }
                    vars.forEach { v ->
                        VariantChip(v.label, v.swatch, active = activeVid == v.id) { bind.applyVariant(v) }
                    }
                }
            }
        }
        // A locked template hides everything below, including Remove Style.
        if (!locked) {
            Column(
                Modifier.fillMaxWidth().background(W.black(0.18f))
                    .drawBehind {
                        // Draws a 1dp strip along the top edge as a divider. It is drawn even when
                        // the variants section above is absent.
                        drawRect(W.white(0.05f), size = Size(size.width, 1.dp.toPx()))
                    }.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Layout — hero-card only.
                if (hero) LabeledPanel("Layout") {
                    // Only a layoutMode of exactly "center" selects index 1. Any other value shows
                    // Splash, and picking index 0 writes "splash".
                    SiteSegmented(
                        listOf("▤ Splash", "☰ Center"),
                        selected = if (bind.layoutMode == "center") 1 else 0,
                        onSelect = { bind.layoutMode(if (it == 1) "center" else "splash") },
                    )
                }
                // Colors
                T("Colors", 10f, W.zinc500, Wt.bold, tracking = Track.widest, upper = true)
                // "story" templates get an explanatory note instead of colour fields.
                if (TemplateCatalogue.family(id) == "story") {
                    T("This design is a whole scene with its own colours.", 10f, W.zinc500)
                } else {
                    // The comparison is case-insensitive, so "#FFFFFF" counts as the default and
                    // offers no reset. Reset passes null as the second argument, while picking a
                    // colour uses the one-argument call.
                    ColorField("Text", bind.textHex,
                        resetting = bind.textHex.lowercase() != "#ffffff",
                        onReset = { bind.textColor("#ffffff", null) }) { bind.textColor(it) }
                    ColorField("Accent", bind.accentHex,
                        resetting = bind.accentHex.lowercase() != "#06b6d4",
                        onReset = { bind.accent("#06b6d4", null) }) { bind.accent(it) }
                    Note("The template keeps its own colours until you pick one. Accent colours the highlighted and emphasised words.")
                }
                // Emphasis — hero-card only.
                if (hero) LabeledPanel("Emphasis") {
                    // Only a mode of "spotlight" selects index 1. Choosing Emphasize writes a null
                    // mode rather than a named one.
                    SiteSegmented(
                        listOf("Emphasize", "Spotlight"),
                        selected = if (bind.emph.mode == "spotlight") 1 else 0,
                        onSelect = { v -> bind.emphasis(null) { it.copy(mode = if (v == 1) "spotlight" else null) } },
                    )
                    // With no emphasis hex set, the field shows the accent colour. Reset appears
                    // only once an explicit hex exists, and it clears that hex back to null.
                    ColorField("Color", bind.emph.hex ?: bind.accentHex,
                        resetting = bind.emph.hex != null,
                        onReset = { bind.emphasis(null) { it.copy(hex = null) } }) { h -> bind.emphasis { it.copy(hex = h) } }
                }
                // Remove Style
                val removeVisible = if (bind.scope == "all") TemplateRules.hasCustomStyle(bind.st)
                    else TemplateRules.hasCustomStyle(bind.line)
                // The "all" scope checks the style state. Any other scope checks the current line,
                // which may be null.
                if (removeVisible) {
                    // The whole emerald strip is the press target that calls removeStyle.
                    androidx.compose.foundation.layout.Box(
                        Modifier.fillMaxWidth().clip(r8)
                            .background(a(W.emerald500, 0.85f))
                            .press(shape = r8, onClick = { bind.removeStyle() })
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        T("Remove Style", 11f, W.white, Wt.bold)
                    }
                }
            }
        }
    }
}
