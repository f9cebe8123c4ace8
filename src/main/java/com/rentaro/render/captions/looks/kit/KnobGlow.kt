package com.rentaro.render.captions.looks.kit

/** The glow a text look wears: its colour (hex) and strength (0..1). */
data class KnobGlow(val color: String, val strength: Double)
