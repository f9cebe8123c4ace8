/*
 * Holds one clip's serializable placement and appearance settings, whose defaults mean the clip is
 * left unchanged.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** Per-clip transform: position/scale/rotation/flip/opacity/fill, with an optional [crop]. */
@Serializable
data class ClipTransform(
    val x: Float = 0f, val y: Float = 0f,
    val scale: Float = 1f,
    val rot: Float = 0f,
    val flipX: Boolean = false, val flipY: Boolean = false,
    val opacity: Float = 1f,
    val fill: Boolean = false,
    val crop: CropBox? = null,
) {
    /**
     * Uses data-class equality against a default instance, so any changed field, including a
     * non-null crop, makes this false.
     */
    val isIdentity: Boolean get() = this == ClipTransform()
}
