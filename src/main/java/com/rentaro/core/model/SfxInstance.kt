/*
 * Serializable record of one sfx entry at atMs; decoding accepts input missing any field that
 * declares a default.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SfxInstance(
    val id: String,
    val sfxId: String,
    val atMs: Long,
    val gain: Float = 1.0f,
    val label: String? = null,
    val wordId: String? = null,
    val offsetMs: Long? = null,
    val auto: Boolean = false,
    val durMs: Long? = null,
)
