package com.rentaro.render.captions.looks.kit.plan

/** One raw beat — an anchor plus optional props. */
data class RawBeat(
    val big: WordPointer,
    val icon: String? = null,
    val photo: RawBeatPhoto? = null,
    val bar: WordPointer? = null,
)
