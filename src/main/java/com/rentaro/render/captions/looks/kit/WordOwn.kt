package com.rentaro.render.captions.looks.kit

/**
 * Only color, ownGradient and the font fields have defaults; all others must be passed.
 */
data class WordOwn(
    /** Word text-color override; null = inherit the base ink. */
    val color: String? = null,
    /** The word carries a gradient fill. */
    val ownGradient: Boolean = false,
    val size: Double,
    val hidden: Boolean,
    val dx: Double,
    val dy: Double,
    val scale: Double,
    val rotate: Double,
    val opacity: Double,
    val fontFamily: String? = null,
    val fontWeight: Int? = null,
    val italic: Boolean? = null,
)
