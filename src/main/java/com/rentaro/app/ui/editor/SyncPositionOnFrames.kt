package com.rentaro.app.ui.editor

import androidx.compose.runtime.withFrameNanos

import com.rentaro.app.ui.editor.preview.EditPlayer

// Keep the displayed time advancing on every frame while playing.
internal suspend fun syncPositionOnFrames(
    pg: Boolean,
    edit: EditPlayer,
    ctl: EditorController,
) {
    if (!pg) return
    while (true) {
        // Suspends until the next frame, so position updates at most once per frame.
        withFrameNanos { }
        if (edit.isPlaying) ctl.positionMs = edit.currentPosition
    }
}
