/*
 * Builds the Layout panel of the caption style editor in Compose. LayoutSection wraps
 * LayoutSectionContent in a collapsible Section, and it shows the emphasis row only when
 * StyleMath.isHero accepts the bind's template id. Each group of controls appears only when its
 * Reach flag is set. Most edits go through StyleBind setters. The words-per-caption chips instead
 * pass through layoutSectionChipClick to EditorController.regroupCaptions.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionGrouping
import com.rentaro.render.captions.style.StyleMath

/**
 * Text tab. Each section is gated on the selected clip's [Reach].
 */

@Composable
private fun ColumnScope.LayoutSectionContent(bind: StyleBind, reach: Reach, showEmphasis: Boolean, controller: EditorController) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (reach.lines) {
            // Lines
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RowLabel("Lines")
                SiteSegmented(
                    listOf("One line", "Two lines"),
                    (if (bind.twoLines) 1 else 0),
                    Modifier.weight(1f),
                ) { bind.lines(it == 1) }
            }
        }
        if (reach.words) {
            // Words per caption
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Member indices are passed only when the bound item is a caption, so every other
                // kind sends an empty list to both mostCommonLength and regroupCaptions.
                val members = if (bind.kind == "caption") bind.lineIdx else emptyList()
                val groupCount = CaptionGrouping.mostCommonLength(controller.project, members)
                Row(verticalAlignment = Alignment.Top) {
                    T("Words per caption", 11f, W.zinc400)
                    // groupCount can be null, and then the "now about" hint is left out.
                    if (groupCount != null) T(" · now about $groupCount", 11f, W.zinc600)
                }
                val options = listOf<Int?>(null, 1, 2, 3, 4, 5, 6, 8)
                // Holds the tapped option paired with the word count it resolved to. A chip is
                // highlighted only while that count still equals groupCount, so (3, 3) stays lit
                // after regrouping to 3 and goes dark once the common length drifts to 4.
                var selected by remember { mutableStateOf<Pair<Int?, Int>?>(null) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    options.forEach { n ->
                        val isSelected = selected?.let { it.first == n && it.second == groupCount } ?: false
                        Chip(n?.toString() ?: "Auto", isSelected, Modifier.weight(1f), maxLines = 1) {
                            // Auto resolves to the current groupCount. If that is also null,
                            // selected keeps its previous value, and the click handler then judges
                            // with that older pair.
                            val words = n ?: groupCount
                            if (words != null) selected = Pair(n, words)
                            layoutSectionChipClick(controller, n, members, selected)
                        }
                    }
                }
            }
        }
        if (reach.align) {
            // Alignment
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RowLabel("Alignment")
                AlignButtons(bind.ov.align) { v -> bind.text { it.copy(align = v) } }
            }
        }
        if (reach.casing) {
            // Casing
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RowLabel("Casing")
                CasingButtons(
                    selected = bind.ov.casing,
                    underline = bind.ov.underline == true,
                    onCasing = { v -> bind.text { it.copy(casing = v) } },
                    onUnderline = { on -> bind.text { it.copy(underline = if (on) true else null) } },
                )
            }
            // This row sits inside the casing gate, so strike through appears only with the casing
            // controls.
            ToggleRow("Strike through", bind.ov.strike == true) { on -> bind.text { it.copy(strike = if (on) true else null) } }
        }
        if (showEmphasis) {
            // Emphasis layout
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RowLabel("Emphasis")
                // Any layoutMode other than "center", including an unset one, shows Splash as
                // selected.
                SiteSegmented(listOf("Splash", "Center"), (if (bind.layoutMode == "center") 1 else 0), Modifier.weight(1f)) { i ->
                    bind.layoutMode(if (i == 1) "center" else "splash")
                }
            }
        }
    }
    // The first set of keys goes to applyToAll as style fields, and layoutMode goes separately as
    // a look key.
    ApplyToAllButton(bind.captionCount) {
        bind.applyToAll(
            setOf("align", "casing", "underline", "strike"),
            look = setOf("layoutMode"),
        )
    }
}

private fun layoutSectionChipClick(controller: EditorController, n: Int?, memberIds: List<Int>, selected: Pair<Int?, Int>?) {
    // Auto (null) regroups automatically rather than to the current most common length.
    if (selected == null || selected.first != n) return
    controller.regroupCaptions(memberIds, n, true)
}

/** The Layout section: lines, words per caption, alignment, casing and, on hero cards, the emphasis layout. */
@Composable
internal fun LayoutSection(controller: EditorController, bind: StyleBind, reach: Reach, open: Boolean, onToggle: () -> Unit) {
    Section("Layout", open, onToggle) {
        LayoutSectionContent(bind, reach, StyleMath.isHero(bind.templateId), controller)
    }
}
