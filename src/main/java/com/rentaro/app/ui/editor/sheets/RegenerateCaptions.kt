/*
 * Holds the caption regeneration sheet's helpers: a toggle handler for single or double lines, a
 * function that rebuilds captions through the editor controller, a labelled slider composable, and
 * a time formatter. regenerateCaptions reads the slider states, rebuilds the captions in one
 * controller edit, optionally logs the result, and then clears the regenerating flag.
 */
package com.rentaro.app.ui.editor.sheets

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.RangeBox
import com.rentaro.app.ui.editor.style.StyleBind
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.edit.CaptionListEdits
import com.rentaro.core.edit.EditorShell
import kotlin.math.roundToInt

/**
 * Writes the same flag to the sheet's toggle state and to the style binding's line setting.
 */
private fun onDoubleLinesToggle(enabled: Boolean, bind: StyleBind, state: MutableState<Boolean>) {
    state.value = enabled
    bind.lines(enabled)
}

// Rebuilds the caption list from the current settings, then clears the regenerating flag.
internal fun regenerateCaptions(
    controller: EditorController,
    wordsPerCaption: MutableFloatState,
    minDuration: MutableFloatState,
    gap: MutableFloatState,
    isDouble: MutableState<Boolean>,
    regenerating: MutableState<Boolean>,
) {
    controller.edit {
        // Words per caption and gap are rounded to whole numbers, so 3.5 becomes 4, while min
        // duration is passed unrounded; the double flag becomes a line count of 2, or 1 when it is
        // off.
        CaptionListEdits.regenerate(
            it,
            wordsPerCaption.floatValue.roundToInt(),
            minDuration.floatValue,
            gap.floatValue.roundToInt(),
            if (isDouble.value) 2 else 1,
        )
    }
    // The log reads the captions after the edit and lists word counts for at most the first eight.
    if (TouchDemo.log) {
        val n = wordsPerCaption.floatValue.roundToInt()
        val m = if (isDouble.value) "Double" else "Single"
        Log.i(
            "RentaroTouch",
            "create captions ($n words, $m): words a caption ${controller.project.captions.map { ln -> ln.wordIds.size }.take(8)}"
        )
    }
    regenerating.value = false
}

@Composable
internal fun SettingSlider(
    label: String,
    value: String,
    v: Float,
    min: Float,
    max: Float,
    step: Float,
    lo: String,
    hi: String,
    onChange: (Float) -> Unit,
) {
    Column {
        // weight(1f) on the label pushes the value to the right edge; the lo and hi row below does
        // the same.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
            T(label, 10f, W.zinc500, modifier = Modifier.weight(1f))
            T(value, 10f, W.zinc400, weight = Wt.semibold, mono = true)
        }
        RangeBox(v, min, max, step, Modifier.fillMaxWidth(), onChange)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.Top) {
            T(lo, 9f, W.zinc500, modifier = Modifier.weight(1f))
            T(hi, 9f, W.zinc500)
        }
    }
}

/**
 * Passes the millisecond count straight to EditorShell.mssdFloor.
 */
internal fun mssd(ms: Long): String = EditorShell.mssdFloor(ms)
