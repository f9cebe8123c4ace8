/*
 * Records a serializable skin tone choice by id, with warmth defaulting to 0 and degree to 70.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SkinTonePick(val id: String, val warmth: Float = 0f, val degree: Float = 70f)
