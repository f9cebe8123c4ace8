/*
 * Describes one gradient stop as a float position paired with a hex string, serializable with
 * kotlinx.serialization.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Encoded keys are the property names pos and hex, so renaming either breaks reading previously
 * encoded data.
 */
@Serializable
data class GradientStop(val pos: Float, val hex: String)
