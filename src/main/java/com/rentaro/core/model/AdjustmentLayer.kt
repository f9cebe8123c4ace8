package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Time-ranged adjustment-layer span: covers [startMs, startMs + durationMs) in project time.
 */
@Serializable
data class AdjustmentLayer(
    val id: String,
    val startMs: Long,
    val durationMs: Long,
    /** Adjustment-look values applied inside [startMs, startMs + durationMs). Null = neutral/no-op. */
    val look: LookSettings? = null,
    /** Extent of the layer; defaults to "video". */
    val scope: String = "video",
    /** Look keyframes keyed by [LookSettings] field name. Null = static look. */
    val kf: Map<String, List<Keyframe>>? = null,
    /** Link to a source clip; null when the layer is free-placed. */
    val link: ClipLink? = null,
)
