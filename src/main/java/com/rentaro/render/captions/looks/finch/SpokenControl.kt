package com.rentaro.render.captions.looks.finch

/** A directive the talk says aloud ("make it red"), before it applies. */
data class SpokenControl(val color: String? = null, val grow: Double? = null, val glow: Boolean? = null)
