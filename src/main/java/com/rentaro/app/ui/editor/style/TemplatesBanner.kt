/*
 * Composables and helpers for the style editor's template list inside a lazy list scope: a
 * dismissible tip banner, a section caption and a label lookup for the current variant. Both
 * banner buttons write the same pair of dismissal state, the in-memory ui.tipSeen flag and a
 * stored preference key, and only "Try it" also applies a template through bind.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.design.withAlpha

// Tip announcing the new templates; "Try it" applies one, the close button only dismisses the tip.
@Composable
internal fun LazyItemScope.templatesBanner(modifier: Modifier, bind: StyleBind, ui: TemplatesUi) {
    // The top padding sits outside the tinted surface and the second padding inside it; the end
    // inset is smaller, leaving the 20dp close box near the edge.
    Row(
        modifier = modifier.padding(top = 6.dp)
            .surface(withAlpha(W.amber400, 0.05f), withAlpha(W.amber400, 0.2f), R8)
            .padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Lucide("PenLine", size = 14.dp, color = W.amber300)
        // Weight 1f lets the message take the spare width, pushing "Try it" and the close box to
        // the end.
        Row(modifier = Modifier.weight(1f)) {
            T("New: ", size = 10.5f, color = W.zinc300)
            T("Scribble", size = 10.5f, color = W.amber200, weight = Wt.semibold)
            T(" and ", size = 10.5f, color = W.zinc300)
            T("Archives", size = 10.5f, color = W.amber200, weight = Wt.semibold)
        }
        T(
            "Try it", size = 10.5f, color = W.amber300, weight = Wt.semibold,
            modifier = Modifier.press {
                // The template is applied first, then the flag and the stored key are written;
                // apply() commits the preference asynchronously.
                bind.template("archives")
                ui.tipSeen = true
                ui.prefs.edit().putString("rentaro_handdrawn_tip_seen", "1").apply()
            }.padding(horizontal = 8.dp, vertical = 2.dp),
        )
        Box(
            modifier = Modifier.size(20.dp).press {
                // Dismiss only: sets the same flag and key as "Try it" without applying a
                // template.
                ui.tipSeen = true
                ui.prefs.edit().putString("rentaro_handdrawn_tip_seen", "1").apply()
            },
            contentAlignment = Alignment.Center,
        ) { Lucide("X", size = 12.dp, color = W.zinc500) }
    }
}

@Composable
internal fun LazyItemScope.templatesCaption(text: String, modifier: Modifier) {
    T(
        text, size = 10f, color = W.zinc500, weight = Wt.bold,
        tracking = Track.widest,
        modifier = modifier.padding(top = 14.dp).padding(start = 4.dp),
    )
}

// Stable list key for a row of template tiles.
internal fun templatesRowKey(row: List<TemplateCatalogue.Tpl>): Any = "row_" + row.first().id

/**
 * Returns null when no variant id is set or no variant of b.templateId has that id.
 */
internal fun variantLabel(b: StyleBind): String? {
    // The line's variant id wins over b.st's, so a null line.variantId with st.variantId "x" looks
    // up "x".
    val vid = b.line?.variantId ?: b.st.variantId ?: return null
    return Variants.of(b.templateId).firstOrNull { it.id == vid }?.label
}
