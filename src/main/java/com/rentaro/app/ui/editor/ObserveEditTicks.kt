/*
 * Collects the project and aiEdit tick; each change, including a new tick alone, re-feeds the
 * preview and redraws.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.snapshotFlow

import com.rentaro.app.ui.editor.preview.EditPlayer

internal suspend fun observeEditTicks(
    controller: EditorController,
    edit: EditPlayer,
) {
    snapshotFlow { controller.project to controller.aiEdit.tick }.collect { (p, _) ->
        edit.update(p, controller.positionMs)
        edit.redraw()
    }
}
