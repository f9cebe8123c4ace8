package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Per-corner values: top-left, top-right, bottom-right, bottom-left. */
@Serializable
data class Corners(val tl: Float, val tr: Float, val br: Float, val bl: Float)
