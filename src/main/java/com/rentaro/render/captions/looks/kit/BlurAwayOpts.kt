/*
 * Needs from, until and maxPx; fps, size, lite and amount default to null.
 */
package com.rentaro.render.captions.looks.kit

data class BlurAwayOpts(
    val from: Double,
    val until: Double,
    val maxPx: Double,
    val fps: Double? = null,
    val size: WH? = null,
    val lite: Boolean? = null,
    val amount: Double? = null,
)
