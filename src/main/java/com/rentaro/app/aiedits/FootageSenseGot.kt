package com.rentaro.app.aiedits

import com.rentaro.core.model.Project

/** Footage-sense on-device: the take's light and/or cuts. */
internal suspend fun footageSenseGot(
    c: AiEditController,
    p: Project,
    wantLuma: Boolean,
    wantCuts: Boolean,
): FootageSense.Result? = FootageSense.scan(c.ctl.context, p, wantLuma, wantCuts)
