/*
 * Immutable bundle of beat plans with shared controls, options and a cutout flag.
 */
package com.rentaro.render.captions.looks.finch

data class TalkPlan(
    val beats: List<BeatPlan>,
    val controls: FinchControls,
    val options: FinchOptions,
    val cutout: Boolean,
)
