/*
 * Options read by travelBlurAt; null optional fields fall back to its defaults.
 */
package com.rentaro.render.captions.looks.kit

data class TravelBlurOpts(
    val fps: Double,
    val size: WH,
    val origin: XY? = null,
    val strength: Double? = null,
    val maxPx: Double? = null,
    val lite: Boolean? = null,
    val amount: Double? = null,
)
