/*
 * Draws one row of a lazily built caption list: the caption's start time and its words,
 * highlighted when the row is selected or is the active line. Clicking a row goes through
 * captionClickHandler. While the row is selected it expands to show a hint, word chips and split
 * chips. The selected, splitMode and editing state holders are shared with the caller and the chip
 * helpers, so a change made in one row recomposes every row that reads them. The caller invokes
 * the object once per list index.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.C

internal class CaptionsPanelItem(
    private val items: List<com.rentaro.core.model.ResolvedLine>,
    private val active: Int,
    private val onSeek: (Long) -> Unit,
    private val selected: MutableState<Int>,
    private val splitMode: MutableState<Boolean>,
    private val ctl: EditorController,
    private val lines: List<com.rentaro.core.model.ResolvedLine>,
    private val editing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val line = items[i]
        // Selection is stored as an index into items, so it follows a row's position, not its
        // content.
        val isSelected = i == selected.value
        // Selection wins over active: a row that is both gets the full raised colour, and an
        // active row that is not selected gets it at 55% alpha.
        val bg =
            when {
                isSelected -> C.raised
                i == active -> C.raised.copy(alpha = 0.55f)
                else -> Color.Transparent
            }
        // The handler is cached per index, seek callback and line. selected and splitMode are
        // passed as holders rather than values, so a click acts on whatever they hold at that
        // moment.
        val onClick = remember(i, onSeek, line) { captionClickHandler(i, onSeek, line, selected, splitMode) }
        // The outer padding comes before clip and clickable and works as a margin between rows.
        // The inner padding comes after them, so the rounded highlight and the click area also
        // cover the space around the text.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 3.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bg)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 48dp fixed width keeps the caption text starting at the same x in every row,
                // whatever the length of the time string.
                Text(
                    formatMs(line.startMs),
                    fontSize = 12.sp,
                    color = if (i == active) C.accent else C.muted,
                    modifier = Modifier.width(48.dp),
                )
                // Long captions are cut to two lines with an ellipsis.
                Text(
                    line.words.joinToString(" ", transform = captionWordTransform),
                    fontSize = 15.sp,
                    color = C.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only the selected row expands, and the hint text follows splitMode.
            if (isSelected) {
                Spacer(Modifier.height(8.dp))
                Text(
                    if (splitMode.value) "Tap the word the new caption should start with" else "Tap a word to make it the key word",
                    fontSize = 12.sp,
                    color = C.muted,
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    captionWordChips(line, ctl, i, splitMode)
                }
                Spacer(Modifier.height(10.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The split chips get lines, editing and selected as well as the row, so they
                    // can change the selection and editing state.
                    captionSplitChips(i, line, lines, ctl, editing, splitMode, selected)
                }
            }
        }
    }
}
