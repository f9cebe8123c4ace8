package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * The user's manual tweaks to the AI Reels segmentation.
 * An untouched panel is [AiCustom] with all defaults; [customised] is true once any
 * field differs from those defaults.
 */
@Serializable
data class AiCustom(
    // Hook off + card text.
    val hookOff: Boolean = false,
    val hook: String? = null,
    // Zoom direction.
    val zoom: String? = null,
    // Visual treatment — broll visuals.
    val broll: Boolean = true,
    // Visual treatment — stock b-roll.
    val stock: Boolean = true,
    // Visual treatment — sounds (SFX).
    val sounds: Boolean = true,
    // CTA off + card text.
    val ctaOff: Boolean = false,
    val cta: String? = null,
    // Colors accent.
    val accent: String? = null,
) {
    /**
     * Uses data-class equality, which covers every constructor property, so new constructor fields
     * join this check without edits; a fresh default is built on each read.
     */
    val customised: Boolean get() = this != AiCustom()
}
