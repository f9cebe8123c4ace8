package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.kit.PxBox

/** What the renderer derives once and hands every frame. */
data class Stage(
    val w: Double,
    val h: Double,
    val video: PxBox,
    val head: Head,
    val person: Boolean,
    val cutout: Boolean,
    val grid: MaskGrid? = null,
)
