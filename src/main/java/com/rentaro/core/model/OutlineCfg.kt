package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Outline stroke: colour [hex], opacity, width and offset. */
@Serializable
data class OutlineCfg(val hex: String, val opacity: Float, val width: Float, val offset: Float)
