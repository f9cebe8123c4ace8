/*
 * Serializable data record of a key, t, corners and via, plus sample rows that default to empty.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomSurface(
    val key: String,
    val t: Double,
    val corners: List<Double>,
    val via: String,
    val samples: List<List<Double>> = emptyList(),
)
