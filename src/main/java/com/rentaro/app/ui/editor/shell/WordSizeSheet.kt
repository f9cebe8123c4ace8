package com.rentaro.app.ui.editor.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.TWord
import kotlin.math.round

/** Per-word scale (only this number is overridden; the group/line position is
 *  untouched so words beside it don't shift). Value is shown as a percentage
 *  of the caption default. */
@Composable
internal fun WordSizeSheet(controller: EditorController) {
    // With no selected word, the sheet closes itself and draws nothing.
    val w = controller.selectedWord() ?: run { controller.smallSheet = null; return }
    SheetHeader("ALargeSmall", { Row { T("Size of ", 14f, W.white, Wt.bold); T(w.text, 14f, W.amber200, Wt.bold, maxLines = 1) } }) { controller.smallSheet = null }
    Box(Modifier.padding(vertical = 4.dp)) {
        // Scale is a fraction of the caption default, so 1.25 shows as 125.
        val pct = (w.scale * 100f)
        // Values within 2.5 of 100, half of the 5-point step, are stored as exactly 1f, so 98
        // saves as 1f while 95 saves as 0.95. The 50–300 range maps to scale 0.5–3.
        SliderRow("Size", pct, 50f, 300f, 5f, default = 100f,
            format = { "${round(it).toInt()}%" },
            onReset = { controller.mapSelectedWord { it.copy(scale = 1f) } }
        ) { v -> controller.edit("wsize"){ p -> TimelineEdits.mapWord(p, w.id){ it.copy(scale = if (Math.abs(v - 100f) < 2.5f) 1f else v / 100f) } } }
    }
    T("100% is the caption's size. Pinch the word on the video to scale it without moving the words beside it.", 10.5f, W.zinc600, modifier = Modifier.padding(top = 10.dp), leading = 1.375f)
}

@Composable internal fun wordColourRow(w: com.rentaro.core.model.TWord) {
    Row { T("Colour of ", 14f, W.white, Wt.bold); T(w.text, 14f, W.amber200, Wt.bold, maxLines = 1) }
}

// Int.MIN_VALUE only raises the flag; any other value, null included, becomes the word's colour.
private fun onWordColourPicked(colour: Int?, controller: EditorController, expanded: MutableState<Boolean>) {
    if (colour == Int.MIN_VALUE) expanded.value = true
    else controller.mapSelectedWord { it.copy(color = colour) }
}
