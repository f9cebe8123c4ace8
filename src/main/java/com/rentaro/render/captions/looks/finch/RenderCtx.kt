package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.kit.FollowInput
import com.rentaro.render.captions.looks.kit.Stage3d

/** What a frame render reads: theme, plan, frame size, time and render options. */
data class RenderCtx(
    val theme: FinchTheme,
    val plan: TalkPlan,
    val w: Double,
    val h: Double,
    val t: Double,
    val stage: Stage3d?,
    val lite: Boolean,
    val fps: Double,
    val letters: String,
    val person: FollowInput? = null,
    val aspect: String? = null,
)
