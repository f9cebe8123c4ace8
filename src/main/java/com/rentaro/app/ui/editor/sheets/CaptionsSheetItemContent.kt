/*
 * Renders one row of the captions list. It looks up line i, pads it in a Box, and works out
 * whether the track's segments leave that line any output time. It then passes everything to
 * CaptionCard. Selection, the playing index, the editing index, the menu target and the edited
 * word all come from shared state. The callbacks it builds write back into editing, menuFor and
 * editWord.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Project
import com.rentaro.core.model.ResolvedLine

class CaptionsSheetItemContent(
    private val items: List<ResolvedLine>,
    private val ctl: EditorController,
    private val project: Project,
    private val lines: List<ResolvedLine>,
    private val selLines: Set<Int>,
    private val pickedWord: String?,
    private val playing: State<Int>,
    private val editing: MutableIntState,
    private val menuFor: MutableState<Pair<String, Rect>?>,
    private val editWord: MutableState<String?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val l =
            items[i]
        // The first row gets 6 dp on top and later rows 3 dp, so the gap between any two rows is
        // also 6 dp (3 bottom plus 3 top).
        Box(
            Modifier.padding(
                start = 8.dp,
                top = if (i == 0) 6.dp else 3.dp,
                end = 8.dp,
                bottom = 3.dp,
            ),
        ) {
            // With no segments a line is never marked cut. A line whose end is not after its start
            // is checked as a 1 ms span, for example 500..500 becomes 500..501.
            val segs = ctl.track.segs
            // The line maps to no output time once the track's segments are applied.
            val cut = segs.isNotEmpty() &&
                MainTrack.srcSpanToOut(
                    segs,
                    l.startMs.toDouble(),
                    maxOf(l.endMs, l.startMs + 1).toDouble(),
                ).isEmpty()
            // The editing callback is remembered per i, so each row writes its own index: turning
            // editing on stores i, and turning it off stores -1.
            CaptionCard(
                ctl,
                project.style,
                i,
                l,
                lines.size,
                i in selLines,
                selLines.size,
                i == playing.value,
                pickedWord,
                editing.intValue == i,
                remember(i) { { on: Boolean -> editing.intValue = if (on) i else -1 } },
                remember { { id: String, r: Rect -> menuFor.value = id to r } },
                cut,
                editWord.value,
                remember { { id: String? -> editWord.value = id } },
            )
        }
    }
}
