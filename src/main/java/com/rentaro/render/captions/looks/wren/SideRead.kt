package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.kit.Px

/** The arrangement-side answer. */
data class SideRead(
    val arrangement: String,
    val side: String? = null,
    val region: Px? = null,
)
