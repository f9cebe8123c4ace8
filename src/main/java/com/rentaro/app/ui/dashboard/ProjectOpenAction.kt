/*
 * No-argument callback that hands its bound project to onOpen when invoked.
 */
package com.rentaro.app.ui.dashboard

import com.rentaro.core.model.Project

internal class ProjectOpenAction(
    private val onOpen: (Project) -> Unit,
    private val project: Project
) : () -> Unit {
    override fun invoke() {
        onOpen(project)
    }
}
