/*
 * Builds the bottom-sheet panel for the editor: a rounded, bordered column with a centred handle
 * bar, then the sheet body chosen by the SmallSheet value, with each body given the shared
 * EditorController. SheetHeader is the shared title row, with an icon, a title slot and a close
 * button that calls the caller's onClose.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.rTop16
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.SmallSheet

// Content of the animated sheet panel: a handle bar followed by the sheet picked by `sheet`.
@Composable
internal fun AnimatedVisibilityScope.smallSheetsContent(
    sheet: SmallSheet?,
    controller: EditorController,
) {
    // Remembered so the same interaction source is kept across recompositions; with no indication,
    // a press on the panel shows no ripple.
    val tapSink = remember { MutableInteractionSource() }

    // The clip comes before the background and border, so both follow the rounded top corners. The
    // empty clickable takes taps on the panel so they do not reach what lies behind it. The
    // navigation-bar inset is applied before the fixed padding, so the two add up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rTop16)
            .background(W.menu)
            .border(1.dp, W.white(0.10f), rTop16)
            .clickable(interactionSource = tapSink, indication = null) {}
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Drag-handle affordance.
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(32.dp, 3.dp)
                .clip(pill)
                .background(W.white(0.20f)),
        )
        // A null sheet, or any value not listed, shows only the handle bar.
        when (sheet) {
            SmallSheet.TIMING -> TimingSheet(controller)
            SmallSheet.WORD_COLOUR -> WordColourSheet(controller)
            SmallSheet.WORD_SIZE -> WordSizeSheet(controller)
            else -> {}
        }
    }
}

@Composable
internal fun SheetHeader(icon: String, title: @Composable () -> Unit, onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Lucide(icon, size = 16.dp, color = W.amber400)
        // Weight 1 gives the title all the width left over, which pushes the close button to the
        // end of the row.
        Box(Modifier.weight(1f)) { title() }
        // The 36dp box gives the 18dp close icon a larger touch area, with a faint background
        // while pressed.
        Box(
            Modifier
                .size(36.dp)
                .press(pressedBg = W.white(0.06f), onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { Lucide("X", size = 18.dp, color = W.zinc400) }
    }
}
