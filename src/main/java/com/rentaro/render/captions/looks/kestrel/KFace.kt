package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.FontNeed

/** A font face: family, source files, font needs, and optional measured metrics and space. */
data class KFace(
    val family: String,
    val files: List<String>,
    val needs: List<FontNeed>,
    val measured: FaceMeasured? = null,
    val space: Double? = null,
)
