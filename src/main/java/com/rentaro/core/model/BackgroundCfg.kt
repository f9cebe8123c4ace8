/*
 * Describes a serializable background style: color, opacity, corner radius, padding, optional
 * corners, shadows and outline.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Only hex and opacity must be present when decoding; other properties take their defaults.
 */
@Serializable
data class BackgroundCfg(
    val hex: String,
    val opacity: Float,
    val radius: Float = 24f,
    val corners: Corners? = null,
    val padW: Float = 48f,
    val padH: Float = 24f,
    val shadows: List<ShadowCfg>? = null,
    val outline: OutlineCfg? = null,
)
