/*
 * Serializable box of four float edges that default to zero, plus an optional nullable float.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CropBox(
    val l: Float = 0f,
    val t: Float = 0f,
    val r: Float = 0f,
    val b: Float = 0f,
    val src: Float? = null,
) {
    /**
     * True only when all four edges are exactly zero; src is not checked.
     */
    fun isNone(): Boolean = l == 0f && t == 0f && r == 0f && b == 0f
}
