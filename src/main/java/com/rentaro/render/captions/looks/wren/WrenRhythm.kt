package com.rentaro.render.captions.looks.wren

/** A look's rhythm. Optional knobs are flat rules. */
data class WrenRhythm(
    val zones: List<String>,
    val join: Boolean? = null,
    val spreadOdd: Boolean? = null,
    val runEnds: Boolean? = null,
    val stackMax: Double? = null
)
