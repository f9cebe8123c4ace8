package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Frame times for the flicker compare reel.
 *
 * `g` optionally carries one gain sample per frame and `m` optional per-frame marks.
 * mode/level describe how the frames were recorded; they default to "timelapse" and "rec".
 */
@Serializable
data class Flicker(
    val t: List<Long>,
    val g: List<Double>? = null,
    val m: List<Int>? = null,
    val cols: Int? = null,
    val rows: Int? = null,
    val mode: String = "timelapse",
    val level: String = "rec",
)
