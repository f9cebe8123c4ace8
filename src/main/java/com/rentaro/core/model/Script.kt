/*
 * Serializable enum with three constants, which kotlinx.serialization encodes by name by default.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class Script { NATIVE, ROMAN, ENGLISH }
