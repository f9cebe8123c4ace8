/*
 * Shows a wrapping row of action buttons for one selected caption row, each of which sends its
 * change through the controller's edit or style calls. The index picks the row for edits, merges
 * and deletes, while the key picks it for style paste. A separate save helper keeps a saved flag
 * and a text field state together: it checks the flag, sets it, then commits trimmed text and
 * calls onDone, in that order.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.edit.CaptionListEdits

private val Green300 = Color(0xFF7BF1A8)   // green-300 — emphasis tint
private val Green500 = Color(0xFF00C950)

internal fun readText(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun readSaved(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSaved(state: MutableState<Boolean>, saved: Boolean) {
    state.value = saved
}

/** Once-only save: calls after the first one do nothing. */
private fun saveCaptionText(
    original: String,
    controller: EditorController,
    onDone: () -> Unit,
    saved: MutableState<Boolean>,
    text: MutableState<TextFieldValue>,
    index: Int,
) {
    // The flag is set before any edit or onDone runs, so a second call, even one made from inside
    // onDone, returns at once.
    if (readSaved(saved)) return
    writeSaved(saved, true)
    // For example, "  Hi " becomes "Hi"; if the original is already "Hi", no edit is made.
    val trimmed = readText(text).text.trim()
    // One edit per commit; skipped when the text is unchanged or empty.
    if (trimmed.isNotEmpty() && trimmed != original) {
        controller.edit { CaptionEdits.editLineText(it, index, trimmed) }
    }
    // Runs whether or not an edit was made, including when the trimmed text is empty.
    onDone()
}

/**
 * Action bar for the selected row. Buttons wrap in a FlowRow; delete sits
 * alone at the trailing end after a weighted spacer.
 */
@Composable
internal fun ActionBar(
    controller: EditorController,
    index: Int,
    count: Int,
    key: String,
    onEdit: () -> Unit,
) {
    FlowRow(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                // This is placed before padding in the chain, so the 1dp line is drawn across the
                // full width at the very top edge, outside the padded area.
                drawRect(W.white(0.05f), topLeft = Offset.Zero, size = Size(size.width, 1.dp.toPx()))
            }
            .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),     // gap-0.5
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // onEdit is passed straight through, so it is not remembered here.
        Act("Pencil", "Edit", W.white(0.07f), W.white, onClick = onEdit)
        Act(
            "Bold",
            "Emph",
            a(Green500, 0.1f),
            Green300,
            // Remembered per controller and row index so the lambda stays
            // stable across recompositions.
            onClick = remember(controller, index) {
                { controller.edit { CaptionListEdits.toggleEmphasisAll(it, index) } }
            },
        )
        // Row 0 has no row before it, so Merge up is left out.
        if (index > 0) {
            Act(
                "ChevronUp",
                "Merge up",
                a(W.amber500, 0.1f),
                W.amber300,
                onClick = remember(controller, index) {
                    {
                        controller.edit { CaptionListEdits.mergeWithPrev(it, index) }
                        // The selection is cleared only after the merge edit has been sent.
                        controller.clearSelection()
                    }
                },
            )
        }
        // With count 5, index 4 is the last row and gets no Merge down; with count 1, neither
        // merge button shows.
        if (index < count - 1) {
            Act(
                "ChevronDown",
                "Merge down",
                a(W.amber500, 0.1f),
                W.amber300,
                onClick = remember(controller, index) {
                    {
                        controller.edit { CaptionListEdits.mergeWithNext(it, index) }
                        controller.clearSelection()
                    }
                },
            )
        }
        Act(
            "Copy",
            "Copy style",
            W.white(0.07f),
            W.white,
            onClick = remember(controller, index) { { controller.copyCaptionStyle(index) } },
        )
        // This stays disabled until a style has been copied, and its lambda is remembered by key
        // because paste targets captions by key.
        Act(
            "ClipboardPaste",
            "Paste style",
            W.white(0.07f),
            W.white,
            enabled = controller.styleClip != null,
            onClick = remember(controller, key) { { controller.pasteOnCaptions(listOf(key)) } },
        )
        // The weight takes up the space left on the current line, pushing delete to the trailing
        // end.
        Spacer(Modifier.weight(1f))
        // Deletes the row and then clears the selection, in the same order as the merges.
        Act(
            "Trash2", null, a(W.red500, 0.1f), W.red400, W.zinc500,
            onClick = remember(controller, index) {
                { controller.edit { CaptionEdits.deleteLine(it, index) }; controller.clearSelection() }
            },
        )
    }
}
