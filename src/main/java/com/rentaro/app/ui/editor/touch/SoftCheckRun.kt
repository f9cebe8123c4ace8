package com.rentaro.app.ui.editor.touch

import com.rentaro.app.bench.SoftCheck
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Project

/**
 * Runs the soft check on the project with the given ids and times.
 */
internal suspend fun runSoftCheck(ctl: EditorController, project: Project, ids: List<String>, times: List<Long>) {
    // Suspends the caller until SoftCheck.run returns, passing the controller's context.
    SoftCheck.run(ctl.context, project, ids, times)
}
