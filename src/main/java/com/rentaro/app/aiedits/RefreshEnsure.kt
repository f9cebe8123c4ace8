package com.rentaro.app.aiedits

import com.rentaro.core.model.Project

/** Ensure the plan exists for the project's current words. */
internal suspend fun refreshEnsure(c: AiEditController, p: Project): AiEditRuns.Planned? =
    AiEditRuns.ensure(c.ctl.context, p)
