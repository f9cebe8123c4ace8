package com.rentaro.app.ui.editor.touch

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection

/**
 * Session behind the bench's **selection tools** checks.
 */
object SelectionTools {
    /**
     * Switches the lane to words (when [word]) or to lines for a line selection,
     * and closes the sheets, tools and menus that would cover it.
     */
    fun open(ctl: EditorController, word: Boolean) {
        // Word mode wins; otherwise a line selection forces lines, and any other selection keeps
        // the current mode.
        val mode = when {
            word -> LaneMode.WORDS
            (ctl.selection is Selection.Lines) -> LaneMode.LINES
            else -> ctl.laneMode
        }
        // Assigned only on change, so an unchanged mode is not written again.
        if (ctl.laneMode != mode) ctl.laneMode = mode
        ctl.smallSheet = null
        ctl.openTool = null
        ctl.moreMenu = false
        ctl.listFocus = false
    }

}
