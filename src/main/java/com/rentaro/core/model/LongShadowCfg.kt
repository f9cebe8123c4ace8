package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Uzun paralel gölge ayarları: renk, opaklık, açı, uzunluk ve isteğe bağlı solma.
 */
@Serializable
data class LongShadowCfg(
    val hex: String,
    val opacity: Float,
    val angle: Float,
    val length: Float,
    val fade: Boolean? = null,
)
