/*
 * Suspending shortcut that makes the editor controller save immediately through saveNow.
 */
package com.rentaro.app.ui.editor

suspend fun saveEditorNow(controller: EditorController) = controller.saveNow()
