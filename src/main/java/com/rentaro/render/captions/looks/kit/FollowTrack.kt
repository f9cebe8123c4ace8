/*
 * Groups four maps that start empty: raw and resolved keyed by Int, frames and still keyed by
 * String.
 */
package com.rentaro.render.captions.looks.kit

internal class FollowTrack {
    val raw = HashMap<Int, FollowRaw>()
    val resolved = HashMap<Int, DoubleArray>()
    val frames = HashMap<String, FollowFrameTrack>()
    val still = HashMap<String, Boolean>()
}
