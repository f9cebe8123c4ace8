package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * A font face selection: weight and whether the italic face is used.
 */
@Serializable
data class FontFaceSel(
    val weight: Int = 0,
    val italic: Boolean = false,
)
