/*
 * Handles gestures on a word chip in the captions list. A double tap sets edit. A long press
 * selects the word and opens its menu at the chip's bounds. A single tap opens the menu if the
 * word is already picked, and otherwise selects it through the controller.
 */
package com.rentaro.app.ui.editor.sheets

import android.util.Log

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.model.TWord

private suspend fun PointerInputScope.wordChipTap(
    edit: MutableState<Boolean>,
    ctl: EditorController,
    w: TWord,
    onMenu: (String, Rect) -> Unit,
    coords: Array<LayoutCoordinates?>,
    picked: Boolean,
) = detectTapGestures(
    onDoubleTap = { edit.value = true },
    onLongPress = {
        ctl.selection = Selection.Word(w.id)
        onMenu(w.id, wordChipBounds(coords))
    },
    onTap = {
        val from = ctl.positionMs
        if (picked) onMenu(w.id, wordChipBounds(coords)) else ctl.selectWord(w.id, false)
        if (TouchDemo.log) {
            // from is read before the tap's action, so the message shows whether selecting the
            // word moved the playhead.
            Log.i(
                "RentaroTouch",
                "list word chip '${w.text}' tapped: " +
                    (if (picked) "its menu" else "selected ${ctl.selection}") +
                    ", playhead $from -> ${ctl.positionMs} ms",
            )
        }
    },
)
