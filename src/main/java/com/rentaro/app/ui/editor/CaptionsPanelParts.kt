package com.rentaro.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.C
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord

// The pieces of the plain captions panel's rows ([CaptionsPanelItem]).

/** A row tap: selects line [i] and seeks into it. */
internal fun captionClickHandler(
    i: Int, onSeek: (Long) -> Unit, line: ResolvedLine, selected: MutableState<Int>, splitMode: MutableState<Boolean>,
): () -> Unit = SelectLineAction(i, onSeek, line, selected, splitMode)

/** A line's start as minutes and seconds. */
internal fun formatMs(ms: Long): String = EditorShell.mmss(ms)

/** A word as the row shows it. */
internal val captionWordTransform: (TWord) -> CharSequence = WordText

@Composable
private fun Chip(label: String, strong: Boolean = false, onClick: () -> Unit) {
    Text(label, fontSize = 13.sp, color = if (strong) C.accent else C.text,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(C.bg).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp))
}

/** The selected line's words: a tap splits the line there in split mode, else marks the key word. */
@Composable
internal fun FlowRowScope.captionWordChips(line: ResolvedLine, ctl: EditorController, index: Int, splitMode: MutableState<Boolean>) {
    for ((wi, word) in line.words.withIndex()) {
        Chip(word.text, word.emphasis) {
            if (splitMode.value) {
                ctl.edit { CaptionEdits.splitLine(it, index, wi) }
                splitMode.value = false
            } else {
                ctl.edit { CaptionEdits.toggleEmphasis(it, word.id) }
            }
        }
    }
}

/** The selected line's actions: split, edit, nudge, merge with the next line, delete. */
@Composable
internal fun FlowRowScope.captionSplitChips(
    i: Int, line: ResolvedLine, lines: List<ResolvedLine>, ctl: EditorController,
    editing: MutableState<Boolean>, splitMode: MutableState<Boolean>, selected: MutableState<Int>,
) {
    Chip(if (splitMode.value) "Cancel split" else "Split", splitMode.value, ToggleSplitModeAction(splitMode))
    Chip("Edit text") { editing.value = true }
    Chip("−0.1 s", onClick = NudgeEarlierAction(ctl, i))
    Chip("+0.1 s", onClick = NudgeLaterAction(ctl, i))
    if (i < lines.size - 1 && line.words.isNotEmpty()) Chip("Merge with next", onClick = MergeWithNextAction(ctl, i))
    Chip("Delete", onClick = DeleteLineAction(ctl, i, selected))
}
