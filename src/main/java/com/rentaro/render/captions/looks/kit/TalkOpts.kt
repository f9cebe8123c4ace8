package com.rentaro.render.captions.looks.kit

/** Overrides for the family's own split rule and clock, and the big-word pick options. */
data class TalkOpts(
    val rule: SplitRule? = null,
    val times: ClockTimes? = null,
    val pick: PickOpts? = null,
)
