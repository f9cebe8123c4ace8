package com.rentaro.app.ui.dashboard

import com.rentaro.app.data.projects.ProjectStore
import com.rentaro.core.model.Project

/**
 * An item the user is holding: a [project] with its size in bytes, optionally backed by a
 * [staged] video.
 */
internal data class Held(val project: Project?, val sizeBytes: Long, val staged: ProjectStore.Staged? = null)
