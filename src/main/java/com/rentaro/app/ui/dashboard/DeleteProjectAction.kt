/*
 * Wraps deletion of one project as a no-argument callback that starts the delete in a coroutine.
 */
package com.rentaro.app.ui.dashboard

import com.rentaro.app.AppGraph
import com.rentaro.core.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteProjectAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val project: Project
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the deletion runs later in the scope.
        scope.launch {
            DeleteProjectTask(graph, project).run()
        }
    }
}
