package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Camera behaviour. */
@Serializable
data class RoomCamera(
    val off: Boolean = false,
    val follow: RoomFollow? = null,
    val surface: RoomSurface? = null,
    val solve: String? = null,
    val autoSolve: String? = null,
)
