package com.rentaro.app.ui.editor

import androidx.compose.runtime.snapshotFlow
import com.rentaro.app.ui.editor.preview.EditPlayer
import kotlinx.coroutines.flow.collectLatest

// Follows the controller's playing flag; each change cancels the previous handler.
internal suspend fun collectPlayingPreview(
    controller: EditorController,
    edit: EditPlayer,
) {
    // snapshotFlow emits the current value first, then only changes, so writing the same flag
    // again does not restart the handler.
    snapshotFlow { controller.playing }.collectLatest(onPlayingChanged(edit, controller))
}

/** What each new playing flag starts: the per-frame position sync, which runs only while playing. */
internal fun onPlayingChanged(edit: EditPlayer, controller: EditorController): suspend (Boolean) -> Unit =
    { playing -> syncPositionOnFrames(playing, edit, controller) }
