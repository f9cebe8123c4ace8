package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.MaskGrid

/** What the renderer derives once and hands every frame. */
data class Stage(
    val W: Double,
    val H: Double,
    val video: StageVideo,
    val head: Head,
    val person: Boolean,
    val cutout: Boolean,
    val grid: MaskGrid? = null,
)
