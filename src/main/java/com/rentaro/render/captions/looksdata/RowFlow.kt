package com.rentaro.render.captions.looksdata

/**
 * Row/flow look: the line's words flow in one horizontal band that wraps onto several
 * rows. `wrapW` is the width used for wrapping into rows, `fitW` the width used for
 * fitting the size.
 */
class RowFlow(
    val wrapW: Float,
    val fitW: Float,
    val gap: Float,
    val lineEm: Float = 1.15f,
    val breakAfter: Set<String> = emptySet(),
    val capsTwo: Boolean = false,
    // Opacity of the idle row band (1 = fully opaque).
    val idleOpacity: Float = 1f,
)
