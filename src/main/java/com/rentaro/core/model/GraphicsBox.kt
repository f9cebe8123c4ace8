package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** A graphic's layout box relative to the video. */
@Serializable
data class GraphicsBox(
    val xPercent: Float,
    val yPercent: Float,
    val widthPercent: Float,
)
