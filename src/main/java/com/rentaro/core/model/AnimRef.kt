/*
 * Serializable animation reference by id, with ms defaulting to null.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AnimRef(val id: String, val ms: Long? = null)
