/*
 * Holds up to four optional animation references, each null when absent; JSON keys "in" and "out"
 * map onto inA and outA.
 */
package com.rentaro.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItemAnimations(
    @SerialName("in") val inA: AnimRef? = null,
    @SerialName("out") val outA: AnimRef? = null,
    val loop: AnimRef? = null,
    val combo: AnimRef? = null,
)
