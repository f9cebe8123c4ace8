package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.MutableState
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionGrouping
import kotlin.math.roundToInt

/** Regroups the given captions to [length] and records the chosen length with the resulting most common length. */
private fun applyRegroup(
    controller: EditorController,
    length: Int?,
    captionIds: List<Int>,
    selection: MutableState<Pair<Int?, Int?>>,
) {
    controller.edit { p -> CaptionGrouping.regroup(p, length, captionIds) }
    // Read the project after the edit, so the most common length reflects the regrouped captions.
    selection.value = length to CaptionGrouping.mostCommonLength(controller.project, captionIds)
}

/** Formats [v] without decimals when it is whole, otherwise with one decimal. */
fun trimNum(v: Float): String {
    // Whole values drop the decimal, so 3.0 gives "3", while 2.5 gives "2.5".
    if (v == v.roundToInt().toFloat()) {
        return v.roundToInt().toString()
    }
    return "%.1f".format(v)
}
