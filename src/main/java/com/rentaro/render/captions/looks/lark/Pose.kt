/*
 * Carries offsets, scale, turn and opacity together as one immutable value.
 */
package com.rentaro.render.captions.looks.lark

data class Pose(
    val dx: Double,
    val dy: Double,
    val scale: Double,
    val turn: Double,
    val opacity: Double,
)
