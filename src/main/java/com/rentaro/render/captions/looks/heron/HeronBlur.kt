package com.rentaro.render.captions.looks.heron

/** Per-render blur policy override; null fields keep the default behaviour. */
data class HeronBlur(
    val travel: Double? = null,
    val settle: HeronSettle? = null,
    val exit: Double? = null,
)
