package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.UserCaption

/** One caption and what the grouping made of it. */
class HCaption(
    val index: Int,
    val words: List<CleanWord>,
    val sets: List<HSet>,
    val open: Double,
    val leave: Double,
    val close: Double,
    /** The user's styled caption, or null when there is none. */
    val caption: UserCaption? = null,
)
