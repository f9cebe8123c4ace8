package com.rentaro.render.captions.engine

import kotlin.ranges.ClosedFloatingPointRange

/** One font file of a family, with its weight range, style and axis settings. */
class FaceFile(
    val asset: String,
    val minWeight: Int,
    val maxWeight: Int = minWeight,
    val italic: Boolean = false,
    val variableWeight: Boolean = false,
    val opsz: ClosedFloatingPointRange<Float>? = null,
    /** Extra variation-axis settings beyond weight/opsz. */
    val extraAxes: String? = null,
)
