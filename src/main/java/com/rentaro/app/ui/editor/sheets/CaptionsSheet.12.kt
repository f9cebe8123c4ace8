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

private val Green300 = Color(0xFF7BF1A8)
private val Green500 = Color(0xFF00C950)
private val MenuBg = Color(0xFF1C1C2E)

/** Captions controls. */
@Composable
fun CaptionsSheet(controller: EditorController) {
    // Keyed on the project, so the field resets to its transcript when a different project object
    // arrives, with the cursor at the end. Edits made since the last refresh are lost then.
    var textValue by remember(controller.project) {
        mutableStateOf(TextFieldValue(controller.project.transcript, TextRange(controller.project.transcript.length)))
    }
    var menu by remember { mutableStateOf<MenuState?>(null) }

    // Keeps the current field value but replaces its text with the controller's transcript and
    // puts the cursor at the end. This must run after any controller change to the transcript, or
    // the field shows stale text.
    fun refreshEditing() {
        textValue = textValue.copy(text = controller.project.transcript, selection = TextRange(controller.project.transcript.length))
    }
    // The controller edit comes first so that refreshEditing copies the updated transcript.
    fun onChanged() { controller.onCueTextEdited(); refreshEditing() }

    // While a menu is open, it replaces the whole sheet rather than overlaying the cue list.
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
                Box(Modifier.weight(1f))
                // Sends the field's current text to the controller. This is the only path from the
                // text field back to the cues.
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

            // Typing only changes local state. The controller sees the text only when Refresh is
            // pressed.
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
                for (b in controller.project.cues) {
                    val eBlock = b.words.map { if (it.line == 1) "%neg%" else " " }
                    // activeIndex is -1 when the playhead is outside every word. Both bounds are
                    // inclusive, so on a shared boundary the earlier word wins. A word press
                    // passes the ids of every word across all cues, in cue order, so the menu can
                    // tell whether the word is first or last overall.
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
                // Clearing menu returns to the cue list.
                Box(Modifier.clip(R6).press { menu = null }.padding(4.dp)) {
                    Lucide("ChevronRight", size = 16.dp, color = W.zinc400)
                }
            }

            // menu is copied into m because a delegated var cannot be smart-cast. The !! holds
            // because this branch runs only when menu is set.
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

/** Context menu for a single caption word: sound, text, colour, style, emphasis, highlight and line splits. */
@Composable
private fun WordMenu(
    controller: EditorController,
    word: TWord,
    wordIds: List<String>,
    onEdit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Needed to turn the view height, which is in pixels, into dp for the height cap below.
    val density = LocalDensity.current
    var showColourPicker by remember { mutableStateOf(false) }

    Popup(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 210.dp)
                .width(230.dp)
                // Never taller than the screen, minus a small margin.
                .heightIn(max = with(density) { (LocalView.current.height - 16.dp.toPx()).toDp() })
                .surface(MenuBg, W.white(0.1f), R12)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 6.dp),
        ) {
            Column(Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Lucide("AudioLines", size = 12.dp, color = W.zinc500)
                    T(" Sound on this word", 10f, W.zinc500, Wt.semibold)
                }
                FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each entry is destructured as an id and a label. Choosing a sound applies it
                    // and closes the popup.
                    for ((id, label) in WordSounds.LIST) {
                        Box(
                            Modifier
                                .clip(R6)
                                .border(1.dp, W.sky300.a(0.25f), R6)
                                .press(pressColor = W.sky400.a(0.2f), shape = R6) {
                                    controller.setWordSound(word, id)
                                    onDismiss()
                                }
                                .padding(6.dp, 2.dp),
                        ) {
                            T(label, 10f, W.sky200, Wt.semibold)
                        }
                    }
                }
            }

            Divider()
            // onEdit runs after beginEditWord so the sheet's text field picks up the transcript
            // the controller has just changed.
            MenuRow("Pencil", "Edit word", "Change the text of this word") {
                controller.beginEditWord(word)
                onEdit()
                onDismiss()
            }
            Divider()

            Column(Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 8.dp)) {
                T("Colour", 10f, W.zinc500, Wt.semibold, Modifier.padding(bottom = 6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (colour in MENU_COLOURS) {
                        // The ring is shown only on an exact value match. A custom colour matches
                        // no swatch here and is shown on the custom swatch instead.
                        val selected = word.color == colour
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(colour))
                                .border(2.dp, if (selected) W.white else Color.Transparent, CircleShape)
                                .press(shape = CircleShape) { controller.setWordColor(word, colour) },
                        )
                    }

                    // Custom colour swatch: the word's own colour if it is not in the palette, else a rainbow.
                    val custom = word.color?.takeIf { it !in MENU_COLOURS }
                    // Both branches must yield a Brush for background(). A two-stop gradient of
                    // one colour draws a flat fill. The sweep list starts and ends on the same
                    // colour, so the rainbow has no seam.
                    val brush = custom?.let { Brush.linearGradient(listOf(Color(it), Color(it))) }
                        ?: Brush.sweepGradient(
                            listOf(
                                0xFFF87171, 0xFFFACC15, 0xFF4ADE80, 0xFF38BDF8,
                                0xFFA78BFA, 0xFFF472B6, 0xFFF87171,
                            ).map { Color(it) },
                        )
                    Box(
                        Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(brush)
                            .press(shape = CircleShape) { showColourPicker = true },
                    )

                    // Clear appears only when the word has a colour, and it sets the colour back
                    // to null.
                    if (word.color != null) {
                        Box(
                            Modifier
                                .height(20.dp)
                                .clip(RoundedCornerShape(50))
                                .border(1.dp, W.white(0.1f), RoundedCornerShape(50))
                                .press { controller.setWordColor(word, null) }
                                .padding(horizontal = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            T("Clear", 9.5f, W.zinc400)
                        }
                    }
                }
            }

            Divider()
            MenuRow("Copy", "Copy style", "Its font, colour, size and effects") {
                controller.copyStyle(word)
                onDismiss()
            }
            // Paste stays disabled until copyStyle has filled styleClip. The subtitle names the
            // source of the copied style.
            MenuRow(
                "ClipboardPaste",
                "Paste style",
                controller.styleClip?.let { "The style of ${it.label}" } ?: "Copy a style first",
                enabled = controller.styleClip != null,
            ) {
                controller.pasteStyle(word)
                onDismiss()
            }
            Divider()

            MenuRow(
                "Bold",
                if (word.emphasis) "Remove emphasis" else "Emphasize",
                "Make this word stand out",
                titleColor = if (word.emphasis) Green300 else W.zinc200,
                subtitleColor = if (word.emphasis) Green500 else W.zinc500,
                background = if (word.emphasis) Color(0xFF05DF72) else null,
            ) {
                controller.toggleEmphasis(word)
                onDismiss()
            }

            val templateId = controller.project.style.templateId
            // The highlight option is offered only for these two template ids.
            if (templateId == "aura" || templateId == "aura_helvetica") {
                // A word with no entry in the style map counts as not highlighted.
                val highlighted = controller.project.style.words[word.id]?.highlight == true
                MenuRow(
                    "Highlighter",
                    if (highlighted) "Remove highlight" else "Highlight",
                    "Trippy difference-blend colour",
                    titleColor = if (highlighted) W.yellow300 else W.zinc200,
                    subtitleColor = if (highlighted) Color(0xFFFDC700) else W.zinc500,
                    background = if (highlighted) Color(0xFFFDC700) else null,
                ) {
                    controller.setWordHighlight(word, !highlighted)
                    onDismiss()
                }
            }

            // Splitting before needs a word ahead of it. The first word overall (index 0) and an
            // id not in the list (-1) both hide this row.
            if (wordIds.indexOf(word.id) > 0) {
                MenuRow("ChevronDown", "Next line", "Split: this word starts a new block") {
                    controller.splitBefore(word)
                    onDismiss()
                }
            }
            // Splitting after needs a word behind it. With 3 ids, index 0 shows only this row,
            // index 2 shows only "Next line", and index 1 shows both.
            val index = wordIds.indexOf(word.id)
            if (index >= 0 && index < wordIds.size - 1) {
                MenuRow("ChevronUp", "Previous line", "Split: this word ends a new block above") {
                    controller.splitAfter(word)
                    onDismiss()
                }
            }
        }
    }
}
