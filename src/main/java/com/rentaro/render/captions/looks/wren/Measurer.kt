package com.rentaro.render.captions.looks.wren

/**
 * Word width depends on the big flag, so big lines measure differently.
 */
data class Measurer(
    /** (word, isBig) => em-units */
    val em: (word: String, big: Boolean) -> Double,
    /** width of an inter-word space. */
    val space: Double,
)
