package com.rentaro.render.captions.looks.wren

/**
 * One caption line; only y is var, so it can be set after construction.
 */
data class LineBox(
    val words: List<WordBox>,
    /** line rendered bigger. */
    val big: Boolean,
    /** effective em for this line. */
    val em: Double,
    /** measured line width. */
    val width: Double,
    val height: Double,
    /** baseline. */
    var y: Double,
)
