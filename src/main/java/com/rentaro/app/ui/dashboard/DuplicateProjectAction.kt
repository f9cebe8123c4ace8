/*
 * Callback that marks this project's id as being copied and clears any earlier copy error, then
 * launches DuplicateProjectTask.
 */
package com.rentaro.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DuplicateProjectAction(
    private val project: Project,
    private val scope: CoroutineScope,
    private val copying: MutableState<String?>,
    private val copyError: MutableState<String?>,
    private val graph: AppGraph
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the busy state shows at once.
        copying.value = project.id
        copyError.value = null
        scope.launch {
            DuplicateProjectTask(graph, project, copyError, copying).run()
        }
    }
}
