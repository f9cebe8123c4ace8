package com.rentaro.app.aiedits

/** Music plan for the planned look and render. */
internal suspend fun refreshMusic(c: AiEditController, got: AiEditRuns.Planned): AiEditRuns.MusicPlan? =
    c.musicOf(c.ctl.project, got.lookId, got.render)
