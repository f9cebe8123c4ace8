package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** The caption box: position and width, in percent. */
@Serializable
data class CaptionBox(val xPercent: Float = 50f, val yPercent: Float = 85f, val widthPercent: Float = 84f)
