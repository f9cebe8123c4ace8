package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** A part's x/y offset. */
@Serializable
data class PartOffset(val x: Float, val y: Float)
