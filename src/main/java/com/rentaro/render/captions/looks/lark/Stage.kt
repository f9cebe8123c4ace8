/*
 * Bundles frame size, video and face rectangles, head, chin and centre positions, and safe bounds
 * into one immutable value.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.MaskGrid

/**
 * Only grid has a default, so every other property must be supplied.
 */
data class Stage(
    val w: Double, val h: Double, val u: Double, val aspect: String,
    val video:   Rect,
    val face:    Rect,
    val headTop: Double, val chin: Double, val cx: Double,
    val cutout:  Boolean,
    val grid: MaskGrid? = null,
    val topSafe: Double, val bottomSafe: Double, val margin: Double,
    val roomTop: Double,
)
