package com.rentaro.render.captions.looks.kit

/** Per-frame follow state: filled and smoothed values, cuts, and per-stage tracks. */
internal class FollowFrameTrack(val W: Double, val H: Double) {
    /**
     * These three maps are separate; a key in one need not appear in another.
     */
    val filled = HashMap<Int, DoubleArray>()
    val smooth = HashMap<Int, DoubleArray>()
    val cut = HashMap<Int, Boolean>()
    val stages = WeakIdentityMemo<HashMap<String, FollowStageTrack>>(16)
}
