/*
 * Stores duplicate's result as the copy error, then clears the copying marker.
 */
package com.rentaro.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.model.Project

internal class DuplicateProjectTask(
    private val graph: AppGraph,
    private val project: Project,
    private val copyError: MutableState<String?>,
    private val copying: MutableState<String?>
) {
    suspend fun run() {
        copyError.value = duplicate(graph, project)
        // Reached only after duplicate returns; if it throws, copying stays set.
        copying.value = null
    }
}
