/*
 * Serializable record of a number list, a target string and three flags defaulting to false.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable data class CamLock(
    val ref: List<Double>,
    val target: String,
    val fit: Boolean = false,
    val size: Boolean = false,
    val blur: Boolean = false
)
