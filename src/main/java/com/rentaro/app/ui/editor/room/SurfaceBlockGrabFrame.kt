package com.rentaro.app.ui.editor.room

import androidx.compose.runtime.MutableState
import com.rentaro.app.ui.editor.EditorController

/**
 * Grabs the frame at the playhead, clears the loading flag, then either reports an
 * error or starts marking on the grabbed frame.
 */
internal suspend fun surfaceBlockGrabFrame(
    controller: EditorController,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    markingState: MutableState<RoomRuns.Grab?>,
) {
    val grab = RoomRuns.grabFrame(controller)
    // Cleared before the branch so loading also ends on failure.
    loadingState.value = false
    if (grab == null) {
        errorState.value = "The frame at the playhead could not be read. Try again in a moment."
    } else {
        markingState.value = grab
    }
}
