package com.rentaro.render.captions.looks.kit

/**
 * Optional follow settings: the [stage], the [block] and a [keep] area.
 */
data class FollowOptions(
    val stage: Stage3d? = null,
    val block: StageBlock? = null,
    val keep: FollowKeep? = null
)
