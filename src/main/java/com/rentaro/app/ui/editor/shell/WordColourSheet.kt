/*
 * Shows a colour sheet for the editor's selected word: ten preset swatches, a custom slot and a
 * "None" slot, laid out in rows of six. Tapping a preset or "None" writes that colour straight to
 * the word through controller.mapSelectedWord. The custom slot opens ColorPickerDialog, and its
 * hex result is parsed before it is applied the same way. Which cell is highlighted is worked out
 * again on each composition from the word's current colour.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.ColorPickerDialog
import com.rentaro.core.model.TWord
import com.rentaro.core.model.parseHex
import com.rentaro.core.model.toHex

/**
 * Preset colours as ARGB Ints. Any word colour outside this list counts as custom. Ten presets
 * plus the custom and "None" slots make 12 cells, which fill exactly two rows of six.
 */
private val WORD_COLOURS = listOf(
    0xFFFFFFFF.toInt(), 0xFFFACC15.toInt(), 0xFFF97316.toInt(), 0xFFEF4444.toInt(), 0xFFEC4899.toInt(),
    0xFFA855F7.toInt(), 0xFF3B82F6.toInt(), 0xFF06B6D4.toInt(), 0xFF22C55E.toInt(), 0xFFFF7A29.toInt(),
)

/** Palette grid (none/gradient/swatch) + custom (picker dialog). */
@Composable
internal fun WordColourSheet(controller: EditorController) {
    // With no selected word, clearing smallSheet closes the sheet, and the function returns before
    // drawing anything.
    val word = controller.selectedWord() ?: run { controller.smallSheet = null; return }
    SheetHeader("Palette", { wordColourRow(word) }, { controller.smallSheet = null })
    val swatches = WORD_COLOURS + listOf(Int.MIN_VALUE, null)  // Int.MIN_VALUE = custom, null = none
    var pickerOpen by remember { mutableStateOf(false) }
    // This is non-null only when the word has a colour outside the presets. It is then both the
    // fill of the custom slot and the reason that slot is marked selected.
    val custom = word.color?.takeIf { it !in WORD_COLOURS }
    if (pickerOpen) {
        // The picker starts from the word's colour, or from white. If parseHex returns null for a
        // hex string, nothing is applied and the word keeps its colour.
        ColorPickerDialog(word.color?.toHex() ?: "#ffffff", { pickerOpen = false }) { hex ->
            parseHex(hex)?.let { c -> controller.mapSelectedWord { it.copy(color = c) } }
        }
    }
    // swatches in rows of 6
    swatches.chunked(6).forEach { chunk ->
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            chunk.forEach { c ->
                val selected = c == word.color || (c == null && word.color == null) || (c == Int.MIN_VALUE && custom != null)
                // On tap, the custom slot only opens the picker. Every other cell applies c
                // directly, and for the "None" cell c is null, which clears the word's colour.
                Box(
                    Modifier.weight(1f).aspectRatio(1f).scale(if (selected) 1.05f else 1f).clip(CircleShape)
                        .then(
                            when (c) {
                                null -> Modifier.background(W.white(0.04f))
                                // With no custom colour, a sweep gradient is drawn instead. It
                                // starts and ends on the same red, so the wheel has no visible
                                // seam.
                                Int.MIN_VALUE -> if (custom != null) Modifier.background(Color(custom)) else
                                    Modifier.background(Brush.sweepGradient(listOf(
                                        Color(0xFFF87171), Color(0xFFFACC15), Color(0xFF4ADE80),
                                        Color(0xFF38BDF8), Color(0xFFA78BFA), Color(0xFFF472B6), Color(0xFFF87171))))
                                else -> Modifier.background(Color(c))
                            })
                        .border(2.dp, if (selected) W.white else W.white(0.1f), CircleShape)
                        .press(shape = CircleShape) { if (c == Int.MIN_VALUE) pickerOpen = true else controller.mapSelectedWord { it.copy(color = c) } },
                    contentAlignment = Alignment.Center,
                ) { if (c == null) T("None", 10f, if (word.color == null) W.white else W.zinc400, Wt.semibold) }
            }
            // Pads a short last row with empty weighted boxes so every cell keeps the same width.
            // For example, 11 cells would leave a row of 5 and add one filler box.
            repeat(6 - chunk.size) { Box(Modifier.weight(1f)) }
        }
    }
    T("None lets the word follow the template's colours again.", 10.5f, W.zinc600)
}
