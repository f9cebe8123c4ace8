/*
 * Undoes the editor's preview wiring when the effect ends: the player drops its listener and is
 * released, the seek and play/pause hooks are cleared, and playingNow falls back to the
 * controller's own playing flag.
 */
package com.rentaro.app.ui.editor

import com.rentaro.app.ui.editor.sheets.Audition
import com.rentaro.app.ai.VideoAi
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import com.rentaro.app.ui.editor.preview.EditPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tears down the edit-local player and detaches the controller's preview hooks
// when the editor leaves composition.
internal class PlayerDisposeResult(
    private val edit: EditPlayer,
    private val listener: Player.Listener,
    private val controller: EditorController,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed while the player is still live, before release.
        edit.removeListener(listener)
        edit.release()
        controller.seekRequest = null
        controller.playPauseRequest = null
        controller.playingNow = { controller.playing }
        controller.releaseCutout()
        VideoAi.release(controller)
        // dispose cannot suspend, so stopping the audition is handed to scope and may finish after
        // dispose returns.
        scope.launch { Audition.stop() }
    }
}
