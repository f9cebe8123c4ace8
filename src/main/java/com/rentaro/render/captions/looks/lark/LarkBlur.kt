package com.rentaro.render.captions.looks.lark

// ---------------------------------------------------------------- Blur ----

/**
 * Blur: how strongly big and small words land blurred, plus an optional
 * linger. Null = no linger.
 */
data class LarkBlur(
    val big: Double,
    val small: Double,
    val linger: BlurLinger? = null,
)
