/*
 * Renders the editor's captions sheet: it reads the project and selection from the controller,
 * works out which caption line is under the playhead, and scrolls the list to the selected line,
 * the line holding the selected word, or the playing line. While the sheet is hidden, the project
 * and the playing line keep their last values, and the editing line and word menu are reset. Rows
 * are drawn by captionsSheetItems through one item-content holder that shares this function's
 * state objects. A word menu is laid over the list for the tapped word.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.shell.LocalSheetShown
import com.rentaro.app.ui.editor.style.StyleDebug
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.model.Project
import com.rentaro.core.model.resolvedLines

@Composable
fun CaptionsSheet(ctl: EditorController) {
    val sheetShown = LocalSheetShown.current
    val shown = sheetShown()
    // While the sheet is hidden, keep the project it showed last; while shown, follow the live one.
    val frozenProject = remember { arrayOfNulls<Project>(1) }
    // The stored project is used only while hidden. If the sheet starts out hidden, the slot is
    // still null, so the live project is used and stored.
    val project = frozenProject[0]?.takeIf { !shown } ?: ctl.project.also { frozenProject[0] = it }
    val lines = project.resolvedLines()
    val words = project.transcript?.words ?: emptyList()

    val sel = ctl.selection
    val selLines = (sel as? Selection.Lines)?.indices ?: emptySet()
    val selectedWordId = (sel as? Selection.Word)?.wordId

    // Tap a word → open its menu below it.
    val editingState = remember { mutableIntStateOf(-1) }
    var editing by editingState
    // Holds a word id paired with a Rect. Only the id is read in this function.
    val menuForState = remember { mutableStateOf<Pair<String, androidx.compose.ui.geometry.Rect>?>(null) }
    var menuFor by menuForState
    val editingWordIdState = remember { mutableStateOf<String?>(null) }
    var editingWordId by editingWordIdState
    val list = rememberLazyListState()
    // This is keyed on shown, so it runs on every show and hide change. It only resets state on
    // the change to hidden.
    LaunchedEffect(shown) {
        if (!shown) {
            editing = -1
            menuFor = null
        }
    }

    // Line under the playhead; while the sheet is hidden the last value is kept.
    val playingState = remember(lines) {
        // Because lastActive lives inside remember(lines), it survives recomputation but starts
        // again at -1 whenever lines changes.
        var lastActive = -1
        derivedStateOf {
            if (!sheetShown()) return@derivedStateOf lastActive
            val t = ctl.track.srcMs()
            val found = lines.indexOfLast { it.startMs <= t }
            // A line counts as active for up to 400 ms after its end. For example, with a line at
            // 1000–2000 ms, t=2300 gives that line, and t=2500 gives -1.
            lastActive = if (found >= 0 && t <= lines[found].endMs + 400) found else -1
            lastActive
        }
    }
    val playing by playingState

    // This is the index of the first caption whose wordIds contain the selected word, or null when
    // no caption does.
    val pickedLine = selectedWordId?.let { wid ->
        project.captions.indexOfFirst { it.wordIds.contains(wid) }.takeIf { it >= 0 }
    }

    LaunchedEffect(playing, selLines.firstOrNull(), pickedLine, shown) {
        if (!shown) return@LaunchedEffect
        // Priority is the first selected line, then the picked line, then the playing line. A
        // playing value of -1 means there is no scroll.
        val target = selLines.firstOrNull()
            ?: pickedLine
            ?: playing
        if (target >= 0) {
            // Only scroll when the row isn't already fully visible.
            val li = list.layoutInfo
            val visible = li.visibleItemsInfo.any {
                // For example, target 3 is item 5. It counts as visible only when its whole height
                // lies between offset 0 and the viewport end.
                it.index == target + 2 &&   // +2 for the two header items
                it.offset >= 0 && it.offset + it.size <= li.viewportEndOffset
            }
            if (!visible) list.animateScrollToItem(target + 2)
        }
    }

    val captionSettings = remember { CaptionSettingsState(StyleDebug.captionSettingsOpen) }

    Box(
        Modifier.fillMaxSize().background(W.leftPanel),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            Modifier.fillMaxSize().then(TouchDemo.spot(Modifier, "captions list")),
            state = list,
        ) {
            // Passes the state holders themselves, not their values, so rows read and write the
            // same editing, menu and playing state as this function.
            val itemContent = CaptionsSheetItemContent(lines, ctl, project, lines, selLines, selectedWordId,
                playingState, editingState, menuForState, editingWordIdState)
            captionsSheetItems(project.captions, lines, ctl, captionSettings, project, itemContent, this)
        }
        // Word menu for the tapped word, anchored to it.
        val mw = menuFor
        if (mw != null) {
            // If the word id is no longer in the transcript, no menu is drawn, and menuFor stays
            // set.
            val w = words.firstOrNull { it.id == mw.first }
            if (w != null) {
                WordMenu(
                    controller = ctl,
                    word = w,
                    wordIds = words.map { it.id },
                    onEdit = {
                        editingWordId = w.id
                    },
                    onDismiss = { menuFor = null },
                )
            }
        }
    }
}
