package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.dom.Node

/**
 * Result of a travel-blur sample: `style` carries the CSS `filter` value,
 * `id` a stable id for it, `length` the blur magnitude and `angle` its
 * direction in degrees.
 *
 * `sigma` is always present (`XY(0, 0)` when no blur is applied).
 */
data class TravelBlur(
    val style: Map<String, Any?>,
    val defs: Node?,
    val id: String?,
    val length: Double,
    val angle: Double,
    val sigma: XY,
)
