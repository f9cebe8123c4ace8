package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CBox

/** Per-beat overrides; each is null where unset. */
data class BeatOwn(
    val text: String? = null,
    val accent: String? = null,
    val scale: Double? = null,
    val box: CBox? = null,
    val lines: Int? = null,
    val blur: Double? = null,
)
