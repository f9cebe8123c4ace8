/*
 * A kotlinx-serializable value type holding string-keyed toggles and float values, nested
 * string-keyed float maps, and optional tone and makeup picks.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds and fills in
 * that default.
 */
@Serializable
data class Beauty(
    val mode: String = "multi",
    val off: Map<String, Boolean> = emptyMap(),
    val all: Map<String, Float> = emptyMap(),
    val faces: Map<String, Map<String, Float>> = emptyMap(),
    val tone: SkinTonePick? = null,
    val makeup: Makeup? = null,
    val faceMakeup: Map<String, Makeup> = emptyMap(),
    val body: Map<String, Float> = emptyMap(),
)
