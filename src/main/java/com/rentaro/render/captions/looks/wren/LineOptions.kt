/*
 * Bundles the settings for laying out caption lines; only scale, long and minEm must be given, and
 * every other field defaults to null.
 */
package com.rentaro.render.captions.looks.wren

data class LineOptions(
    val maxLines: Int? = null,
    val scale: Double,
    val long: Double,
    val landscape: Boolean? = null,
    val fitScale: Double? = null,
    val loneBig: Boolean? = null,
    val lightAloneSmall: Boolean? = null,
    val bigScale: Double? = null,
    val casing: String? = null,
    val minEm: Double,
    val maxWidth: Double? = null,
    val plainEm: Double? = null,
)
