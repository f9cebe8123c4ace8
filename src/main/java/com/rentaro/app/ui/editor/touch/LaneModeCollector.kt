package com.rentaro.app.ui.editor.touch

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode

import kotlinx.coroutines.flow.FlowCollector

/** Applies lane-mode requests to the controller: 1 switches to WORDS, 2 to LINES; the mode is only written when it changes. */
internal class LaneModeCollector(private val ctl: EditorController) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Any value other than 1 or 2 is ignored, and writing only on change skips redundant sets.
        when (value) {
            1 -> {
                if (ctl.laneMode != LaneMode.WORDS) ctl.laneMode = LaneMode.WORDS
            }
            2 -> {
                if (ctl.laneMode != LaneMode.LINES) ctl.laneMode = LaneMode.LINES
            }
        }
    }
}
