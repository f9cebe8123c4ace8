/*
 * Selects line index and calls onSeek with startMs + 30, so a line starting at 1000 seeks to 1030.
 * Picking a different line first turns split mode off, while picking the same line again keeps it.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState
import com.rentaro.core.model.ResolvedLine

internal class SelectLineAction(
    private val index: Int,
    private val onSeek: (Long) -> Unit,
    private val line: ResolvedLine,
    private val selected: MutableState<Int>,
    private val splitMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selected.value != index) splitMode.value = false
        selected.value = index
        onSeek(line.startMs + 30)
    }
}
