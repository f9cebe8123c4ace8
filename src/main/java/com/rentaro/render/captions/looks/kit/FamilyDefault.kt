package com.rentaro.render.captions.looks.kit

/** A family's default cadence: its chunk rule and its clock. */
data class FamilyDefault(
    val rule: SplitRule,
    val times: ClockTimes,
)
