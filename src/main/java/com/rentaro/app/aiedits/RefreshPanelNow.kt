package com.rentaro.app.aiedits

import com.rentaro.core.model.Project
import org.json.JSONObject

/** Panel info for the just-built plan. */
internal suspend fun refreshPanelNow(
    c: AiEditController,
    p: Project,
    now: AiEditRuns.Planned,
): JSONObject? = c.panelInfo(p, now)
