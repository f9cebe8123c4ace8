package com.rentaro.render.captions.looks.finch

/** An outer glow: its colour and strength. */
data class GlowControl(
  val color: String,
  val strength: Double,
)
