package com.rentaro.render.captions.looksdata

/** Scatter look: horizontal offset and vertical position ranges plus the scatter window margins. */
class Scatter(val dxMin: Float, val dxMax: Float, val yMin: Float, val yMax: Float,
              val margin: Float, val marginBottom: Float)
