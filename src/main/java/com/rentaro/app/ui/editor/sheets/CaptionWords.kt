/*
 * Draws one caption line's words as chips in a flow row, plus an inline action bar and a small
 * clickable icon, and wraps caption list edits sent through an EditorController. captionWords
 * marks each chip as selected or active by comparing its id with the given ids, and shows an
 * italic hint when the line has no words. The merge helpers first submit an edit, then clear the
 * controller's selection.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionListEdits
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord

// Read and write the caption card's boolean state.

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ─── FlowRow word chips ─────────────────────────────────────────────────────

@Composable
internal fun FlowRowScope.captionWords(
    line: ResolvedLine,
    controller: EditorController,
    selectedId: String?,
    onBoundsChanged: (String, Rect) -> Unit,
    activeId: String?,
    onWordSelected: (String?) -> Unit,
) {
    // An empty line gets a hint instead of chips, and the loop below then draws nothing.
    if (line.words.isEmpty()) {
        BasicText(
            "Empty: click Edit to add words",
            style = TextStyle(
                color = W.zinc500,
                fontFamily = Fonts.geist,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                fontStyle = FontStyle.Italic,
            ),
        )
    }
    // A chip is selected when its id equals selectedId and active when it equals activeId, so when
    // either id is null no chip gets that flag; its callback passes null to onWordSelected.
    for (w in line.words) {
        WordChip(
            controller,
            w,
            w.id == selectedId,
            onBoundsChanged,
            activeId == w.id,
            { onWordSelected(null) },
        )
    }
}

// ─── Inline action bar ──────────────────────────────────────────────────────

@Composable
internal fun AnimatedVisibilityScope.actionBarContent(
    controller: EditorController,
    index: Int,
    count: Int,
    label: String,
    onToggle: (Boolean) -> Unit,
) {
    // The callback handed to ActionBar always reports true to onToggle.
    ActionBar(controller, index, count, label, { onToggle(true) })
}

private fun mergeWithPrevAndClear(
    controller: EditorController,
    index: Int,
) {
    // The edit receives the current list at that moment; the selection is cleared only afterwards,
    // so nothing stays selected on the merged result.
    controller.edit { current -> CaptionListEdits.mergeWithPrev(current, index) }
    controller.clearSelection()
}

private fun mergeWithNextAndClear(
    controller: EditorController,
    index: Int,
) {
    controller.edit { current -> CaptionListEdits.mergeWithNext(current, index) }
    controller.clearSelection()
}

private fun toggleBehindIndex(
    controller: EditorController,
    index: Int,
) {
    // The single index is wrapped in a one-element list for toggleBehind.
    controller.toggleBehind(listOf(index))
}

// ─── Shared components ─────────────────────────────────────────────────────

@Composable
internal fun SmallIcon(icon: String, onClick: () -> Unit) {
    // The minimum size keeps the box at least 24 by 24 dp, and padding comes after press so the
    // padded area lies inside the pressable region.
    Box(
        modifier = Modifier
            .defaultMinSize(24.dp, 24.dp)
            .clip(R6)
            .press(shape = R6, onClick = onClick)
            .padding(4.dp, 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        com.rentaro.app.ui.design.Lucide(
            icon,
            10.dp,
            W.zinc500,
        )
    }
}
