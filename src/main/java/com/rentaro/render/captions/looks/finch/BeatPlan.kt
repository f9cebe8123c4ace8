package com.rentaro.render.captions.looks.finch

/** The layout planned for one beat. */
class BeatPlan(
    val beat: Beat,
    val place: Placement,
    val texts: List<String>,
    var times: List<WordTimes>,
    val open: Double,
    var close: Double,
    var held: Boolean,
    val laidAt: Double,
    val follows: Boolean,
    val followFrom: Double,
    val own: BeatOwn,
    val stacked: Boolean? = null,
)
