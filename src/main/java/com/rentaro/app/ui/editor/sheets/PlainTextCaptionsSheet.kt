/*
 * Renders a captions panel that shows one of two views, chosen by whether a menu is open. In the
 * list view, a text field holds an editable copy of the project transcript, a Refresh button sends
 * that text to the controller, and each cue is drawn as a mini timeline whose words can be pressed
 * to open a word menu. In the menu view, a header button clears the menu and the selected block or
 * word menu is shown in place of the list. The field state is rebuilt when controller.project
 * changes, and menu edits resync it through refreshEditing.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.WordSounds
import com.rentaro.core.model.TWord


/** Captions controls. */
@Composable
fun CaptionsSheet(controller: EditorController) {
    // Keyed on controller.project, so a new project object rebuilds the field with its transcript
    // and the caret at the end; edits on the same project keep the local text.
    var textValue by remember(controller.project) {
        mutableStateOf(TextFieldValue(controller.project.transcript, TextRange(controller.project.transcript.length)))
    }
    // Null selects the cue list view; a non-null value selects which menu replaces it.
    var menu by remember { mutableStateOf<MenuState?>(null) }

    // Reloads the transcript after the controller changes it and puts the caret at the end, so a
    // 40-character transcript gets selection 40..40.
    fun refreshEditing() {
        textValue = textValue.copy(text = controller.project.transcript, selection = TextRange(controller.project.transcript.length))
    }
    // The controller is told first so that refreshEditing reads the updated transcript rather than
    // the old one.
    fun onChanged() { controller.onCueTextEdited(); refreshEditing() }

    if (menu == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .surface()
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Lucide("Captions", size = 16.dp, color = W.zinc300)
                Spacer(Modifier.width(6.dp))
                // The weighted empty box takes the free width and pushes the Refresh button to the
                // right edge.
                Box(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .clip(R6)
                        .background(W.white(0.05f))
                        .press { controller.refreshFromTranscriptText(textValue.text) }
                        .padding(8.dp, 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide("RefreshCw", size = 12.dp, color = W.zinc300)
                    T(" Refresh", 11f, W.zinc300)
                }
            }

            // onValueChange only updates local state; nothing reaches the controller from here.
            BasicTextField(
                value = textValue,
                onValueChange = { textValue = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .heightIn(min = 50.dp, max = 160.dp)
                    .clip(R12)
                    .background(W.white(0.03f))
                    .border(1.dp, W.white(0.07f), R12)
                    .padding(10.dp),
                textStyle = appStyle(14f, W.zinc100, line = 22f),
                cursorBrush = SolidColor(W.sky400),
            )

            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp, 6.dp, 12.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One timeline is drawn per cue, in the order of the project's cue list.
                for (b in controller.project.cues) {
                    // Builds one marker per word: words whose line is 1 get the "%neg%" string and
                    // all others a single space; the same list is passed as both neg and posBy.
                    val eBlock = b.words.map { if (it.line == 1) "%neg%" else " " }
                    // activeIndex is the first word whose inclusive start..end range holds the
                    // playhead, or -1 if none; at 2.5 s with words spanning 2.0–2.4 and 2.4–2.9 it
                    // is 1. A pressed index outside the word list is ignored, and the word menu
                    // receives the ids of every word across all cues in cue order.
                    MiniAudioTimeline(
                        segments = b.words.map { it.text },
                        endsAt = b.words.map { it.endSec },
                        startSec = b.startSec,
                        endSec = b.endSec,
                        activeIndex = b.words.indexOfFirst { controller.timeSec >= it.startSec && controller.timeSec <= it.endSec },
                        audioPath = controller.audioPath,
                        colorBy = null, emphBy = null,
                        neg = eBlock, posBy = eBlock,
                        filterTokens = null,
                        onSeek = { controller.seek(it) },
                        onWordPress = { i, anchor ->
                            val w = b.words.getOrNull(i) ?: return@MiniAudioTimeline
                            menu = MenuState.Word(w, controller.project.cues.flatMap { it.words }.map { it.id }, anchor)
                        },
                    )
                }
            }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .surface()
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Lucide("Captions", size = 16.dp, color = W.zinc300)
                Spacer(Modifier.width(6.dp))
                Box(Modifier.weight(1f))
                // Clearing the menu returns to the list view; the text field keeps its text
                // because its state is keyed only on the project.
                Box(Modifier.clip(R6).press { menu = null }.padding(4.dp)) {
                    Lucide("ChevronRight", size = 16.dp, color = W.zinc400)
                }
            }

            // The menu value is read once into m. The block menu gets onChanged and a setter so it
            // can switch menus itself, while the word menu only resyncs the field on edit and
            // closes on dismiss.
            when (val m = menu!!) {
                is MenuState.Block -> BlockMenuContent(controller, m.block, ::onChanged, menu = { menu = it })
                is MenuState.Word -> WordMenu(
                    controller,
                    m.word,
                    m.lineStartIds,
                    onEdit = { refreshEditing() },
                    onDismiss = { menu = null },
                )
            }
        }
    }
}
