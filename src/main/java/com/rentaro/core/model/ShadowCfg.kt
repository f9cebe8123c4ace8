/*
 * Bundles a shadow's hex color, opacity, x and y offsets and blur into one serializable value.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ShadowCfg(val hex: String, val opacity: Float, val x: Float, val y: Float, val blur: Float)
