package com.rentaro.render.captions.engine

/** Row wiring — the declarative knobs a template picks. Lengths
* ([gap]/[rowGap]/[padX]/[padY]/[border]/[radius]) are in design px; the
* engine multiplies them by s when drawing. */
class RowBox(
    val gap: Float = 6f,
    val rowGap: Float = gap,
    val wraps: Boolean = false,          // true → words may wrap onto further rows
    val maxFrac: Float? = 0.90f,         // row width cap as a fraction of the box
    val baseline: Boolean = false,       // align text baselines (not x-heights)
    val padX: Float = 0f, val padY: Float = 0f,
    val bg: Int? = null, val border: Float = 0f, val borderColor: Int = 0,
    val radius: Float = 0f,
    val breakAt: Int = -1,               // manual word index to break before
)
