package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.kit.FollowShift

/**
 * SceneSway — the head follow, the per-run follows and the pre follow;
 * `signWithHead` tells whether the sign moves with the head.
 */
data class SceneSway(
    val head: FollowShift?,
    val runs: List<FollowShift?>,
    val pre: FollowShift?,
    val signWithHead: Boolean,
)
