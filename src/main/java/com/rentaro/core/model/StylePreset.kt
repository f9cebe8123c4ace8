/*
 * Holds a named, timestamped caption style that kotlinx.serialization can encode and decode.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StylePreset(
    val id: String,
    val name: String,
    val createdAt: Long,
    val style: CaptionStyle,
)
