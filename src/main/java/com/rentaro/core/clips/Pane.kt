/*
 * Describes one pane by position, size and share, and serializes those five numbers to JSON.
 */
package com.rentaro.core.clips

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class Pane(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val share: Double,
) {
    /**
     * Keys match the property names.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("x", x); put("y", y); put("w", w); put("h", h); put("share", share)
    }
}
