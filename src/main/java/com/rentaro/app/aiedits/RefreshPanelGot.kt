package com.rentaro.app.aiedits

import com.rentaro.core.model.Project
import org.json.JSONObject

/** Panel info for the plan that was ensured. */
internal suspend fun refreshPanelGot(
    c: AiEditController,
    p: Project,
    got: AiEditRuns.Planned,
): JSONObject? = c.panelInfo(p, got)
