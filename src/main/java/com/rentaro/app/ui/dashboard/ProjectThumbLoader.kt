/*
 * Decodes the project's thumbnail file into an ImageBitmap, giving null when decoding returns null
 * or throws.
 */
package com.rentaro.app.ui.dashboard

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import com.rentaro.app.AppGraph
import com.rentaro.core.model.Project

internal class ProjectThumbLoader(
    private val graph: AppGraph,
    private val project: Project
) {
    fun load() = runCatching {
        BitmapFactory.decodeFile(graph.projects.thumbnail(project.id).absolutePath)?.asImageBitmap()
    }.getOrNull()
}
