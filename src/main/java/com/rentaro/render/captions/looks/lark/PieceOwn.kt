package com.rentaro.render.captions.looks.lark

/** Whether this word owns a per-word gradient fill, plus its hidden flag and
 *  offsets/scale/rotate/opacity. */
data class PieceOwn(
    val ownGradient: Boolean,
    val hidden: Boolean,
    val dx: Double,
    val dy: Double,
    val scale: Double,
    val rotate: Double,
    val opacity: Double,
)
