package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * One makeup selection: an [id] and its value [v].
 */
@Serializable
data class MakeupPick(
    val id: String,
    val v: Float,
)
