package com.rentaro.core.room

/**
 * The frames the engine reads, by index.
 */
interface RoomFrames {
    val count: Int
    fun grey(index: Int): Grey
    fun person(index: Int): FloatArray
    fun time(index: Int): Double
}
