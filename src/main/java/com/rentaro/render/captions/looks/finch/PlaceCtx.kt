/*
 * Bundles every input a placement step reads into one immutable value, so the values can be passed
 * and copied together.
 */
package com.rentaro.render.captions.looks.finch

/**
 * The five trailing fields default to null, so callers may omit them.
 */
data class PlaceCtx(
    val stage: Stage,
    val aspect: String,
    val controls: FinchControls,
    val force: String,
    val measurer: Measurer,
    val seed: String,
    val afterHeld: String?,
    val sizeK: Double,
    val browClear: Boolean? = null,
    val chestBow: Boolean? = null,
    val aboveOf: Placement? = null,
    val denseChest: Double? = null,
    val leadInMid: Double? = null,
)
