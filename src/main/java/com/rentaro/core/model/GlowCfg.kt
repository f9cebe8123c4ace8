/*
 * Holds a glow setting as a hex string and a float strength, serializable with
 * kotlinx.serialization.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Encoded keys come from the property names, so renaming hex or strength changes the serialized
 * form.
 */
@Serializable
data class GlowCfg(val hex: String, val strength: Float)
