/*
 * Keeps an optional ref array and two Int-keyed array maps, room and roomSmooth, both empty by
 * default.
 */
package com.rentaro.render.captions.looks.kit

internal class FollowStageTrack(
    val ref: DoubleArray?,
    val room: HashMap<Int, DoubleArray> = HashMap(),
    val roomSmooth: HashMap<Int, DoubleArray> = HashMap(),
)
