package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Follow status of a room, identified by its key.
 */
@Serializable
data class RoomFollow(
  val key: String,
  val state: String,
  val seconds: Double = 0.0,
  val why: String? = null,
  val moves: Boolean = false,
  val fps: Double = 0.0,
  val start: Double = 0.0,
  val rows: List<List<Double>> = emptyList(),
)
