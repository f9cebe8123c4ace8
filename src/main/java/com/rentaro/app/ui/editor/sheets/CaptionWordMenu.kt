/*
 * Builds the popup context menu for one caption word, along with the small helpers its rows call.
 * Each helper sends one change through controller.edit using CaptionEdits, CaptionListEdits,
 * TimelineEdits or StyleEdits, or goes through WordSounds or the controller's style clipboard.
 * Most helpers then call onDismiss to close the menu, but the colour helpers leave it open so
 * several swatches can be tried in turn. WordMenu reads the word's current colour, emphasis,
 * hidden and highlight state, and its position in wordIds, to choose row titles, which rows appear
 * and which swatch is ringed. The custom colour picker is driven by a flag in WordMenu and is
 * composed after the Popup rather than inside it.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.core.model.toHex
import com.rentaro.app.ui.editor.shell.sheetShown
import com.rentaro.app.ui.editor.style.ColorPickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.AppColors
import com.rentaro.app.ui.design.FontWeights
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.styledText
import com.rentaro.app.ui.design.withAlpha
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.WordSounds
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.edit.CaptionListEdits
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.TWord
import com.rentaro.core.model.parseHex
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Popup
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.surface

/**
 * Places the pressed WordSounds.LIST entry's sound on the word, looked up by the word's id, then
 * closes the menu.
 */
internal fun placeWordSound(controller: EditorController, word: TWord, soundId: String, onDismiss: () -> Unit) {
    WordSounds.place(controller, word.id, soundId)
    onDismiss()
}

/**
 * Sets the selection before calling onRevealAll, so whatever that callback opens already sees this
 * word as selected. The menu closes last. In WordMenu, onRevealAll is the onEdit callback.
 */
internal fun selectWord(controller: EditorController, word: TWord, onRevealAll: () -> Unit, onDismiss: () -> Unit) {
    controller.selection = Selection.Word(word.id)
    onRevealAll()
    onDismiss()
}

/**
 * Stores the palette value on the word as one edit and does not dismiss. The menu stays open and,
 * on the next composition, the chosen swatch gets its white ring.
 */
internal fun setWordColorIndex(controller: EditorController, word: TWord, i: Int) {
    controller.edit { CaptionEdits.setWordColor(it, word.id, i) }
}

/**
 * Passing null to setWordColor removes the word's own colour. The Clear chip that calls this only
 * appears while a colour is set, and the menu stays open afterwards.
 */
internal fun clearWordColor(controller: EditorController, word: TWord) {
    controller.edit { CaptionEdits.setWordColor(it, word.id, null) }
}

/**
 * Puts this word's style into controller.styleClip, which is what enables the Paste style row in
 * later menus.
 */
internal fun copyStyle(controller: EditorController, word: TWord, onDismiss: () -> Unit) {
    controller.copyWordStyle(word.id); onDismiss()
}

/**
 * Applies the clipboard style to this word. WordMenu enables the row that calls this only while
 * controller.styleClip is non-null.
 */
internal fun pasteStyle(controller: EditorController, word: TWord, onDismiss: () -> Unit) {
    controller.pasteWordStyle(word.id); onDismiss()
}

/**
 * Flips emphasis in a single edit and closes the menu. The row's green title and dot reflect the
 * new state the next time a menu opens.
 */
internal fun toggleEmphasisAndDismiss(controller: EditorController, onDismiss: () -> Unit, word: TWord) {
    controller.edit { CaptionEdits.toggleEmphasis(it, word.id) }; onDismiss()
}

internal fun setWordHiddenAndDismiss(controller: EditorController, onDismiss: () -> Unit, word: TWord, hidden: Boolean) {
    // Callers pass the word's current hidden state and this toggles it.
    controller.edit { TimelineEdits.mapWord(it, word.id) { w -> w.copy(hidden = !hidden) } }
    onDismiss()
}

/**
 * Makes this word the first of a new line block. WordMenu offers this only when the word is not
 * the first id in wordIds.
 */
internal fun startNewLine(controller: EditorController, onDismiss: () -> Unit, w: TWord) {
    controller.edit { CaptionListEdits.wordStartsNewLine(it, w.id) }
    onDismiss()
}

/**
 * Makes this word the last word of a block above it. WordMenu offers this only when the word is
 * not the last id in wordIds.
 */
internal fun endLineAbove(controller: EditorController, onDismiss: () -> Unit, w: TWord) {
    controller.edit { CaptionListEdits.wordEndsLineAbove(it, w.id) }
    onDismiss()
}

/**
 * Parses the picker's hex string and stores it through the same setWordColor call the palette
 * swatches use. Like the other colour helpers, it leaves the menu open.
 */
internal fun setWordColorFromHex(controller: EditorController, word: TWord, h: String) {
    controller.edit { CaptionEdits.setWordColor(it, word.id, parseHex(h)) }
}

/**
 * A 1 dp rule at 6% white, inset 8 dp at each side, that separates the menu's sections.
 */
@Composable
internal fun Divider() = Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp).fillMaxWidth().height(1.dp)
        .background(AppColors.white(0.06f)),
)

/**
 * One pressable menu row: an icon, a semibold title with a smaller subtitle beneath it, and an
 * optional status dot at the end. The text column takes the remaining width, so long subtitles
 * wrap while the icon and dot keep their size.
 */
@Composable
internal fun MenuRow(
    icon: String, title: String, sub: String,
    enabled: Boolean = true, titleColor: Color = AppColors.zinc200, iconColor: Color = AppColors.zinc500,
    dot: Color? = null, onClick: () -> Unit,
) {
    // Disabled rows draw the icon, title and subtitle at 40% alpha, but the dot is not faded. For
    // example, enabled = false draws the zinc200 title at alpha 0.4.
    val a = if (enabled) 1f else 0.4f
    Row(
        modifier = Modifier.fillMaxWidth()
            .press(enabled, pressedBg = AppColors.white(0.06f), shape = RectangleShape, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Lucide(icon, 14.dp, withAlpha(iconColor, a), Modifier.padding(top = 2.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            styledText(title, 12f, withAlpha(titleColor, a), FontWeights.semibold, lineHeight = 1.25f)
            styledText(sub, 10f, withAlpha(AppColors.zinc600, a), lineHeight = 1.25f)
        }
        // The row aligns its children to the top, so the dot is moved down 4 dp, just as the icon
        // is moved down 2 dp.
        if (dot != null) Box(Modifier.padding(top = 4.dp).size(6.dp).clip(CircleShape).background(dot))
    }
}

/**
 * The two greens colour the emphasis row while the word is emphasized, and MenuBg fills the
 * popup's surface.
 */
private val Green300 = Color(0xFF7BF1A8)
private val Green500 = Color(0xFF00C950)
private val MenuBg = Color(0xFF1C1C2E)

/** Context menu for a single caption word: sound, text, colour, style, emphasis, highlight and line splits. */
@Composable
internal fun WordMenu(
    controller: EditorController,
    word: TWord,
    wordIds: List<String>,
    onEdit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // density is used to convert the screen height between pixels and dp for the height cap below.
    val density = LocalDensity.current
    // The window's view, read outside the popup: the popup's own view is not measured yet.
    val view = LocalView.current
    // The flag lives in WordMenu rather than in the popup content, so the picker composed after
    // the Popup can read and reset it.
    var showColourPicker by remember { mutableStateOf(false) }

    // WordMenu keeps no open flag of its own; tapping outside calls onDismiss, and the caller
    // decides whether the menu stays shown.
    Popup(onDismissRequest = onDismiss) {
        // The fixed 230 dp width already satisfies the 210 dp minimum. For the height cap: a 2000
        // px view at density 2.5 makes 16 dp equal 40 px, so the menu stops at 1960 px (784 dp)
        // and scrolls beyond that.
        Column(
            modifier = Modifier
                .widthIn(min = 210.dp)
                .width(230.dp)
                // Never taller than the screen, minus a small margin.
                .heightIn(max = with(density) { (view.height - 16.dp.toPx()).toDp() })
                .surface(MenuBg, W.white(0.1f), R12)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 6.dp),
        ) {
            // The sound section is a small header followed by one wrapping row of chips.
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
                    // Each WordSounds.LIST pair is destructured into an id and a label. Pressing a
                    // chip places that sound and closes the menu.
                    for ((id, label) in WordSounds.LIST) {
                        Box(
                            Modifier
                                .clip(R6)
                                .border(1.dp, W.sky300.a(0.25f), R6)
                                .press(pressedBg = W.sky400.a(0.2f), shape = R6) {
                                    placeWordSound(controller, word, id, onDismiss)
                                }
                                .padding(6.dp, 2.dp),
                        ) {
                            T(label, 10f, W.sky200, Wt.semibold)
                        }
                    }
                }
            }

            Divider()
            // The word is selected, then the sheet opens its text for editing.
            MenuRow("Pencil", "Edit word", "Change the text of this word") {
                selectWord(controller, word, onEdit, onDismiss)
            }
            Divider()

            // The colour section holds the palette swatches, then the custom swatch, then a Clear
            // chip when the word has a colour.
            Column(Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 8.dp)) {
                T("Colour", 10f, W.zinc500, Wt.semibold, Modifier.padding(bottom = 6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (colour in MENU_COLOURS) {
                        // Only exact equality rings a palette swatch. If the word's colour is not
                        // in MENU_COLOURS, no palette swatch is ringed and the custom swatch shows
                        // that colour instead.
                        val selected = word.color == colour
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(colour))
                                .border(2.dp, if (selected) W.white else Color.Transparent, CircleShape)
                                .press(shape = CircleShape) { setWordColorIndex(controller, word, colour) },
                        )
                    }

                    // Custom colour swatch: the word's own colour if it is not in the palette, else a rainbow.
                    val custom = word.color?.takeIf { it !in MENU_COLOURS }
                    // A linear gradient between two copies of the same colour paints a solid fill,
                    // so both branches give a Brush for a single background call. The rainbow
                    // sweep begins and ends on the same colour, so there is no seam where the
                    // circle closes.
                    val brush = custom?.let { Brush.linearGradient(listOf(Color(it), Color(it))) }
                        ?: Brush.sweepGradient(
                            listOf(
                                0xFFF87171, 0xFFFACC15, 0xFF4ADE80, 0xFF38BDF8,
                                0xFFA78BFA, 0xFFF472B6, 0xFFF87171,
                            ).map { Color(it) },
                        )
                    // Pressing the custom swatch only raises the picker flag; the menu stays open
                    // underneath.
                    Box(
                        Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(brush)
                            .press(shape = CircleShape) { showColourPicker = true },
                    )

                    // The Clear chip appears only while the word carries its own colour.
                    if (word.color != null) {
                        Box(
                            Modifier
                                .height(20.dp)
                                .clip(RoundedCornerShape(50))
                                .border(1.dp, W.white(0.1f), RoundedCornerShape(50))
                                .press { clearWordColor(controller, word) }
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
                copyStyle(controller, word, onDismiss)
            }
            // The subtitle names the label of the copied style. With an empty clipboard the row is
            // greyed out and reads "Copy a style first".
            MenuRow(
                "ClipboardPaste",
                "Paste style",
                controller.styleClip?.let { "The style of ${it.label}" } ?: "Copy a style first",
                enabled = controller.styleClip != null,
            ) {
                pasteStyle(controller, word, onDismiss)
            }
            Divider()

            // The title names the opposite of the current state. While the word is emphasized, the
            // title and icon turn green and a dot is shown.
            MenuRow(
                "Bold",
                if (word.emphasis) "Remove emphasis" else "Emphasize",
                "Make this word stand out",
                titleColor = if (word.emphasis) Green300 else W.zinc200,
                iconColor = if (word.emphasis) Green500 else W.zinc500,
                dot = if (word.emphasis) Color(0xFF05DF72) else null,
            ) {
                toggleEmphasisAndDismiss(controller, onDismiss, word)
            }

            // The icon and title describe what pressing will do: a hidden word shows Eye and "Show
            // word", a visible one EyeOff and "Hide word".
            MenuRow(if (word.hidden) "Eye" else "EyeOff", if (word.hidden) "Show word" else "Hide word",
                "Keep it out of the captions") {
                setWordHiddenAndDismiss(controller, onDismiss, word, word.hidden)
            }

            // The highlight row is offered only when the style's template id is "aura" or
            // "aura_helvetica".
            val templateId = controller.project.style.templateId
            if (templateId == "aura" || templateId == "aura_helvetica") {
                // A missing per-word style entry and a null highlight both count as not
                // highlighted, because only true matches.
                val highlighted = controller.project.style.words[word.id]?.highlight == true
                MenuRow(
                    "Highlighter",
                    if (highlighted) "Remove highlight" else "Highlight",
                    "Trippy difference-blend colour",
                    titleColor = if (highlighted) W.yellow300 else W.zinc200,
                    iconColor = if (highlighted) Color(0xFFFDC700) else W.zinc500,
                    dot = if (highlighted) Color(0xFFFDC700) else null,
                ) {
                    // Removing writes null rather than false, which clears the word's highlight
                    // override in its style entry.
                    controller.edit { StyleEdits.patchWords(it, listOf(word.id)) { o -> o.copy(highlight = if (highlighted) null else true) } }
                    onDismiss()
                }
            }

            // The word's position in wordIds decides the split rows. With three ids, index 0 shows
            // only Previous line, index 2 only Next line, and index 1 both. An id not in the list
            // (index -1) shows neither.
            if (wordIds.indexOf(word.id) > 0) {
                MenuRow("ChevronDown", "Next line", "Split: this word starts a new block") {
                    startNewLine(controller, onDismiss, word)
                }
            }
            val index = wordIds.indexOf(word.id)
            // index < size - 1 means the word is not the last one, so a one-word list shows no
            // split rows.
            if (index >= 0 && index < wordIds.size - 1) {
                MenuRow("ChevronUp", "Previous line", "Split: this word ends a new block above") {
                    endLineAbove(controller, onDismiss, word)
                }
            }
        }
    }
    // The custom swatch's picker; its colour is stored when confirmed.
    if (showColourPicker && sheetShown()) {
        // The picker is composed only while sheetShown() is also true. It starts from the word's
        // colour as hex, or "#ffffff" when the word has none. Dismissing only clears the flag, and
        // confirming stores the colour without closing the menu.
        ColorPickerDialog(word.color?.toHex() ?: "#ffffff", { showColourPicker = false }) { hex ->
            setWordColorFromHex(controller, word, hex)
        }
    }
}
