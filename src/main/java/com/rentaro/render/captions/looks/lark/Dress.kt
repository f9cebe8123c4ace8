/*
 * Gathers a caption's look settings, including paint, scales, opacity, turn, speed, type choice
 * and blur amount, in one immutable value.
 */
package com.rentaro.render.captions.looks.lark

data class Dress(
    val paint: Paint,
    val sizeScale: Double,
    val boxCy: Double? = null,
    val opacity: Double,
    val turn: Double,
    val scaleX: Double,
    val scaleY: Double,
    val spoken: DressSpoken? = null,
    val upcoming: Double,
    val smallArrival: String? = null,
    val beatIn: String? = null,
    val beatOut: String? = null,
    val speed: Double,
    val type: TypeChoice,
    val glow: DressGlow? = null,
    val textGradient: DressGradient? = null,
    val blurAmount: Double,
)
