package com.rentaro.app.ui.editor.sheets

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

internal fun placeWordSound(controller: EditorController, word: TWord, soundId: String, onDismiss: () -> Unit) {
    WordSounds.place(controller, word.id, soundId)
    onDismiss()
}

internal fun selectWord(controller: EditorController, word: TWord, onRevealAll: () -> Unit, onDismiss: () -> Unit) {
    // The word is selected before the reveal callback runs, and the sheet closes last, as in the
    // other actions here.
    controller.selection = Selection.Word(word.id)
    onRevealAll()
    onDismiss()
}

internal fun setWordColorIndex(controller: EditorController, word: TWord, i: Int) {
    controller.edit { CaptionEdits.setWordColor(it, word.id, i) }
}

internal fun clearWordColor(controller: EditorController, word: TWord) {
    // Null removes the word's own color override instead of assigning another color.
    controller.edit { CaptionEdits.setWordColor(it, word.id, null) }
}

internal fun copyStyle(controller: EditorController, word: TWord, onDismiss: () -> Unit) {
    controller.copyWordStyle(word.id); onDismiss()
}

internal fun pasteStyle(controller: EditorController, word: TWord, onDismiss: () -> Unit) {
    controller.pasteWordStyle(word.id); onDismiss()
}

internal fun toggleEmphasisAndDismiss(controller: EditorController, onDismiss: () -> Unit, word: TWord) {
    controller.edit { CaptionEdits.toggleEmphasis(it, word.id) }; onDismiss()
}

internal fun setWordHiddenAndDismiss(controller: EditorController, onDismiss: () -> Unit, word: TWord, hidden: Boolean) {
    // Callers pass the word's current hidden state and this toggles it.
    controller.edit { TimelineEdits.mapWord(it, word.id) { w -> w.copy(hidden = !hidden) } }
    onDismiss()
}

internal fun startNewLine(controller: EditorController, onDismiss: () -> Unit, w: TWord) {
    controller.edit { CaptionListEdits.wordStartsNewLine(it, w.id) }
    onDismiss()
}

internal fun endLineAbove(controller: EditorController, onDismiss: () -> Unit, w: TWord) {
    controller.edit { CaptionListEdits.wordEndsLineAbove(it, w.id) }
    onDismiss()
}

internal fun setWordColorFromHex(controller: EditorController, word: TWord, h: String) {
    controller.edit { CaptionEdits.setWordColor(it, word.id, parseHex(h)) }
}

@Composable
internal fun Divider() = Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp).fillMaxWidth().height(1.dp)
        .background(AppColors.white(0.06f)),
)

@Composable
internal fun MenuRow(
    icon: String, title: String, sub: String,
    enabled: Boolean = true, titleColor: Color = AppColors.zinc200, iconColor: Color = AppColors.zinc500,
    dot: Color? = null, onClick: () -> Unit,
) {
    // Disabled rows draw the icon, title and subtitle at 40% alpha rather than hiding them.
    val a = if (enabled) 1f else 0.4f
    Row(
        modifier = Modifier.fillMaxWidth()
            .press(enabled, pressedBg = AppColors.white(0.06f), shape = RectangleShape, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With Alignment.Top, the 2dp top padding lines the 14dp icon up with the first line of
        // the title.
        Lucide(icon, 14.dp, withAlpha(iconColor, a), Modifier.padding(top = 2.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            styledText(title, 12f, withAlpha(titleColor, a), FontWeights.semibold, lineHeight = 1.25f)
            styledText(sub, 10f, withAlpha(AppColors.zinc600, a), lineHeight = 1.25f)
        }
        // The dot keeps full opacity even when the row is disabled, because its color is not
        // passed through withAlpha.
        if (dot != null) Box(Modifier.padding(top = 4.dp).size(6.dp).clip(CircleShape).background(dot))
    }
}
