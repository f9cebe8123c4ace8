/*
 * Builds the template picker's lazy-list rows and saves the current caption look as a preset.
 * templatesItems reads the active template id from the StyleBind and the view, query and tip flags
 * from TemplatesUi. It then emits either the presets panel alone, or a tip banner plus sectioned
 * three-column tile grids with the active card under the row holding the active template.
 * savePreset adds a new preset to the front of ui.presets, persists the whole list through
 * Presets.save, then leaves naming mode.
 */
package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.StyleScope
import com.rentaro.core.edit.TemplateRules
import com.rentaro.core.model.StylePreset

fun LazyListScope.templatesItems(
    ctl: EditorController, b: StyleBind, ui: TemplatesUi, side: Dp,
) {
    val active = b.templateId
    // Both edges get the caller's side inset plus 10dp, so with side = 6dp each row is inset 16dp
    // on left and right.
    val rowPad = Modifier.fillMaxWidth().padding(start = 10.dp + side, end = 10.dp + side)

    // The overload taking side first is emitted before the view check, so its items appear in both
    // views.
    templatesItems(side, ui, ctl, b)

    // View 1 shows only the presets item, and returning skips the banner, every section and the
    // end item.
    if (ui.view == 1) {
        item(key = "tpl_presets") { templatesItemsPresets(rowPad, ctl, b, ui) }
        return
    }

    if (!ui.tipSeen && active != "scribble" && active != "archives" && ui.query.isBlank()) {
        item(key = "tpl_tip") { templatesBanner(rowPad, b, ui) }
    }

    TemplateCatalogue.SECTIONS.forEach { (section, title) ->
        val items = TemplateCatalogue.ALL.filter {
            it.section == section && TemplateCatalogue.matches(it, ui.query) &&
                // whole-talk templates show only when styling all clips, unless already active
                (b.target == StyleScope.All || it.id !in TemplateCatalogue.WHOLE_TALK || it.id == active)
        }
        // A section with no matching template emits neither its caption nor any rows.
        if (items.isNotEmpty()) {
            item(key = "sec_$section") { templatesCaption(title, rowPad) }
            // Three across, top-aligned, equal cells.
            val rows = items.chunked(3)
            // Keys join the row's ids, for example "a|b|c", so a row's key changes whenever
            // filtering moves a template into or out of it.
            items(
                rows,
                key = { row -> row.joinToString("|") { it.id } },
            ) { row ->
                androidx.compose.foundation.layout.Column(
                    rowPad.padding(top = 8.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { tpl ->
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                val isActive = tpl.id == active
                                // The active tile shows which variant it has.
                                val variant = if (isActive) variantLabel(b) else null
                                // Stable click lambda for this tile.
                                val onClick = androidx.compose.runtime.remember(b, tpl) {
                                    TemplateBindAction(b, tpl)
                                }
                                Tile(tpl, isActive, variant, onClick)
                            }
                        }
                        // Pads a short last row with empty weighted boxes, so two tiles each keep
                        // one third of the width instead of taking half.
                        repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                    }
                    // The active card opens directly under the row holding the active template.
                    if (row.any { it.id == active }) {
                        ActiveCard(b)
                    }
                }
            }
        }
    }
    item(key = "tpl_end") {}
}

// Persist the active caption's look as a new named preset.
internal fun savePreset(ui: TemplatesUi, ctl: EditorController, b: StyleBind, ctx: Context) {
    // A blank or all-space name with two existing presets yields "My Style 3".
    val name = ui.name.trim().ifEmpty { "My Style ${ui.presets.size + 1}" }
    val preset = StylePreset(
        id = "p${System.currentTimeMillis()}", name = name, createdAt = System.currentTimeMillis(),
        style = TemplateRules.presetLook(ctl.project.style, b.line),
    )
    // The new preset goes first, and the full list, not just the new entry, is handed to
    // Presets.save.
    ui.presets = listOf(preset) + ui.presets
    Presets.save(ctx, ui.presets)
    // Clearing the flag and the text resets the naming input once the preset is stored.
    ui.naming = false; ui.name = ""
}
