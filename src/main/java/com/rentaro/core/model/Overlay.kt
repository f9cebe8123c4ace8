package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * A picture-in-picture item that lives on the overlay track(s).
 * Several overlays may reference the same media item through [mediaId].
 */
@Serializable
data class Overlay(
    val id: String,
    val mediaId: String,
    val startMs: Long,
    val durationMs: Long,          // timeline length
    val inMs: Long = 0,            // source start offset
    // Position (% of the stage), rotation (deg) and opacity.
    val x: Float = 50f,            // layout center %
    val y: Float = 45f,
    val w: Float = 55f,            // width % of stage
    val aspect: Float = 16f / 9f,  // displayed aspect ratio
    val rot: Float = 0f,           // degrees
    val opacity: Float = 1f,
    val speed: Float = 1f,         // playback rate
    val gain: Float = 1f,          // audio level
    val kf: Map<String, List<Keyframe>>? = null,
    val anim: ItemAnimations? = null,
    val mask: MaskSettings? = null,
    val look: LookSettings? = null,
    val blend: String = "normal",  // composite mode
    // Link to related clips; null = standalone.
    val link: ClipLink? = null,
    val fit: String = "cover",     // "cover" | "contain"
    val shape: Float? = null,
    val radius: Float = 0f,        // corner rounding
    val border: Float = 0f,        // stroke width
    val borderColor: Int = 0xFFFFFFFF.toInt(), // white by default
    val shadow: Boolean = false,   // drop shadow behind the PiP
    val cropL: Float = 0f,         // source crops
    val cropR: Float = 0f,
    val cropT: Float = 0f,
    val cropB: Float = 0f,
    val flipX: Boolean = false,    // mirror the source
    val flipY: Boolean = false,
    val backdrop: Boolean = false,
    val z: Int = 0,                // stacking order
    val cap: String? = null,
    val hidden: Boolean = false,
) {
    /** True when any framing applies: a shape, "contain" fit, corner radius, border, shadow, backdrop or crop. */
    val framed: Boolean get() = shape != null || fit == "contain" || radius > 0f || border > 0f || shadow ||
        backdrop || cropL > 0f || cropR > 0f || cropT > 0f || cropB > 0f
}
