package com.rentaro.app.ui.editor.touch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.rentaro.render.captions.WordProbe

/**
 * Local state of the caption touch layer: word hits, the active word, live
 * previews, the open prompt and the in-place edit draft.
 */
internal class TouchUi {
    /** Word hit targets on the current frame. */
    var hits by mutableStateOf<List<WordProbe.Hit>>(emptyList())
    /**
     * Plain fields, not snapshot state: writing them triggers no recomposition.
     */
    var w = 0f
    var h = 0f

    /** Index of the active word, or -1 when none. */
    var active by mutableIntStateOf(-1)

    var live by mutableStateOf<Live?>(null)

    /** Live box values while a box gesture is in progress, or null. */
    var boxLive by mutableStateOf<FloatArray?>(null)
    var prompt by mutableStateOf<Prompt?>(null)
    var editing by mutableStateOf<String?>(null)

    var settled by mutableIntStateOf(0)

    /** Origin of the preview in local px. */
    var origin: Offset = Offset.Zero

    /**
     * Plain fields like w and h; lastTapAt stays 0 until a tap is recorded.
     */
    var dragging = false
    var lastTapAt = 0L
    var lastTapWord: String? = null
}
