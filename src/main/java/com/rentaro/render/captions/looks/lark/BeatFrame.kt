package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.kit.FollowShift

/** Everything one beat moment needs. */
data class BeatFrame(
    val dress: Dress,
    val laid: LaidBeat,
    val stage: Stage,
    val drawn: List<Drawn>,
    val group: GroupPose,        // the paragraph's ensemble pose at this moment
    val hold: Hold?,             // null when nothing is held
    val held: List<HeldBlock>?,  // the held blocks, if any
    val push: Double,            // vertical push
    val follow: FollowShift?,    // null = untouched
)
