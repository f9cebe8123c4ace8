package com.rentaro.render.captions.looks.kit

/** Optional placement extras. */
data class StagePlaceOpts(
    val on: Any? = null,
    val depth: Double? = null,
    val until: Double? = null,
)
