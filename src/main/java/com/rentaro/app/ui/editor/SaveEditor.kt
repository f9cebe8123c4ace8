/*
 * Suspends on controller.saveNow; errors propagate to the caller unchanged.
 */
package com.rentaro.app.ui.editor

internal suspend fun saveEditor(controller: EditorController) {
    controller.saveNow()
}
