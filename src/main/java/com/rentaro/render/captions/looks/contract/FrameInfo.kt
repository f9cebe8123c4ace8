package com.rentaro.render.captions.looks.contract

/**
 * Frame metadata: size, frame rate, aspect label, the optional video rect [video]
 * and an optional logical pixel scale [logicalPx].
 */
data class FrameInfo(
    val width: Double,
    val height: Double,
    val fps: Double,
    val aspect: String,
    val video: NBox? = null,
    val logicalPx: Double? = null,
)
