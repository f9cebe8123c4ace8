package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * A link to another clip, addressed by its id and a source-media time in
 * milliseconds.
 */
@Serializable
data class ClipLink(
    val clipId: String,
    val srcMs: Long,
)
