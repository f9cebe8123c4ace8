package com.rentaro.render.captions.looks.kit.plan

import com.rentaro.render.captions.looks.kit.Figure

/** One checked beat; every field but bigIds is optional. */
data class PlanBeat(
    val bigIds: List<String>,
    val figure: Figure? = null,
    val icon: String? = null,
    val photo: PlanBeatPhoto? = null,
    val barIds: List<String>? = null,
)
