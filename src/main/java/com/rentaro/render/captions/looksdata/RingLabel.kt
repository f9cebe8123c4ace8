package com.rentaro.render.captions.looksdata

/**
 * Parameters of the ring-to-label look: timings in milliseconds, ring geometry as
 * fractions of the word's width and cap height.
 */
class RingLabel(
    val face: Face,
    val baseline: Float,
    val color: Int,
    val appearMs: Float,
    val ringFromMs: Float,
    val ringMs: Float,
    val holdMs: Float,
    val leaveMs: Float,
    val rxOfWidth: Float,
    val ryOfCap: Float,
    val cyOfCap: Float,
    val tiltDeg: Float,
    val inner: Float,
    val stroke: Float,
    val outerAlpha: Float = 1f,
    val innerAlpha: Float = 1f,
    val innerY: Float? = null,
)
