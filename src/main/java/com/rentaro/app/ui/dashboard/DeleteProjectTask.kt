/*
 * Suspending step that asks graph.projects to delete the entry with this project's id.
 */
package com.rentaro.app.ui.dashboard

import com.rentaro.app.AppGraph
import com.rentaro.core.model.Project

internal class DeleteProjectTask(
    private val graph: AppGraph,
    private val project: Project
) {
    suspend fun run() {
        graph.projects.delete(project.id)
    }
}
