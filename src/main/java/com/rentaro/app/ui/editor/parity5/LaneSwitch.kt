package com.rentaro.app.ui.editor.parity5

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection

/**
 * Switching the lane maps the selection from one kind to the other. A single selected word
 * becomes a one-line selection of its line when switching to LINES; the line selection made
 * that way is remembered, and flipping back to WORDS while it is still selected returns to
 * the word it came from. Any multi-line selection is dropped after the switch.
 */
object LaneSwitch {
    /**
     * Kept across calls and shared by every controller that uses this object.
     */
    private var linesMade: Selection? = null
    private var wordBefore: String? = null

    fun switchTo(ctl: EditorController, m: LaneMode) {
        val sel = ctl.selection
        if (m == LaneMode.LINES && sel is Selection.Word) {
            // indexOfFirst gives -1 when no caption holds the word; the selection then stays as it
            // is and nothing is remembered.
            val line = ctl.project.captions.indexOfFirst { sel.wordId in it.wordIds }
            if (line >= 0) {
                // Carry the single word across as its line.
                val made = Selection.Lines(setOf(line))
                wordBefore = sel.wordId
                linesMade = made
                ctl.selection = made
            }
        } else if (m == LaneMode.WORDS && sel is Selection.Lines && sel == linesMade) {
            // Back to WORDS on the line this switch made → return to the word it came from.
            wordBefore
                ?.takeIf { id -> sel.indices.singleOrNull()?.let { ctl.project.captions.getOrNull(it)?.wordIds?.contains(id) } == true }
                ?.let { ctl.selection = Selection.Word(it) }
            // Cleared even when the word has left that line, so an old pairing never carries into
            // a later switch.
            wordBefore = null
            linesMade = null
        }
        ctl.laneMode = m
        // Any multi-line selection is dropped.
        val s = ctl.selection
        if (s is Selection.Lines && s.indices.size > 1) ctl.clearSelection()
    }
}
