/*
 * Immutable settings for one Finch theme, keyed by code, with optional lift and glow.
 */
package com.rentaro.render.captions.looks.finch

/**
 * The last five fields default to null and may be omitted, but lift and glow must always be
 * passed, even as null.
 */
data class FinchTheme(
    val code: String,
    val name: String,
    val face: FinchFace,
    val casing: String,
    val text: String,
    val textSide: String,
    val accent: String,
    val accentSide: String,
    val letters: String,
    val depthEm: Double,
    val lift: FinchLift?,
    val glow: FinchGlow?,
    val sizeK: Double,
    val browClear: Boolean? = null,
    val chestBow: Boolean? = null,
    val unitAbove: Boolean? = null,
    val denseChest: Double? = null,
    val leadInMid: Double? = null,
)
