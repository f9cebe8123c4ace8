package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Run

/**
 * One composed reveal line. [big] is true for any kind other than a plain row.
 */
class Line(
    /** Word ordinals in this line. */
    val ks: List<Int>,
    /** The runs of the line's words. */
    val runs: List<Run>,
    /** The line's kind: row, big or pop. */
    val kind: Int,
    val size: Float,
) { val big: Boolean get() = kind != 0 }
