/*
 * Cleanup for the positioning overlay: when the effect leaves, it undoes the session's automatic
 * line pick.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.DisposableEffectResult
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection

internal class PositionOverlayDisposable(private val ctl: EditorController) : DisposableEffectResult {
    override fun dispose() {
        val auto = PositionSession.autoPick
        val sel = ctl.selection as? Selection.Lines
        if (auto != null && sel?.indices == setOf(auto)) ctl.clearSelection()
        // Reset even when nothing was cleared, so a later dispose cannot clear a line the user
        // picked.
        PositionSession.autoPick = null
    }
}
