package com.rentaro.render.captions.looks.wren

/** An all-word glow: colour as a hex string plus its strength. */
data class AllGlow(val hex: String, val strength: Double)
