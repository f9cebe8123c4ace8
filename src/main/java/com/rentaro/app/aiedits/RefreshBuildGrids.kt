package com.rentaro.app.aiedits

import com.rentaro.core.model.Project

/** Build the AI Edits grids for the project. */
internal suspend fun refreshBuildGrids(p: Project) {
    // Takes only the project; no controller or context is passed.
    AiEditRuns.buildGrids(p)
}
