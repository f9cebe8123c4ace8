/*
 * Suspending wrapper that hands the editor controller to AiEditDev.run and returns its result.
 */
package com.rentaro.app.ui.editor

import com.rentaro.app.ui.editor.aiedit.AiEditDev

suspend fun runAiEditDev(controller: EditorController) = AiEditDev.run(controller)
