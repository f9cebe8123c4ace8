/*
 * Draws one WordChip per word of a caption line. A tap splits the line at that word when split
 * mode is on, and toggles that word's emphasis otherwise.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.model.ResolvedLine

private class CaptionWordRow(
    private val line: ResolvedLine,
    private val controller: EditorController,
    private val index: Int,
    private val splitMode: MutableState<Boolean>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable override fun invoke(flowRowScope: FlowRowScope) {
        for ((wi, word) in line.words.withIndex()) {
            // The tap lambda is remembered per controller, line index, word position and word.
            // splitMode is read when the tap happens, so its current value is used even though it
            // is not a key.
            val onTap: () -> Unit = remember(controller, index, wi, word) {
                {
                    if (splitMode.value) {
                        controller.edit { CaptionEdits.splitLine(it, index, wi) }
                        // Split mode turns off after a single split, so the next tap toggles
                        // emphasis again.
                        splitMode.value = false
                    } else {
                        controller.edit { CaptionEdits.toggleEmphasis(it, word.id) }
                    }
                }
            }
            WordChip(word, onTap)
        }
    }
}
