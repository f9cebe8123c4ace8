/*
 * Serializable feather, expand and reverse settings; each field defaults to zero or false when
 * absent.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Cutout(
    val feather: Float = 0f,
    val expand: Float = 0f,
    val reverse: Boolean = false,
)
