/*
 * Serializable media item record; duration and dimensions default to zero, thumbnail to null, and
 * silent to false when omitted.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaAsset(
    val id: String,
    val kind: MediaKind,
    val name: String,
    val path: String,
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val thumb: String? = null,
    val silent: Boolean = false,
)
