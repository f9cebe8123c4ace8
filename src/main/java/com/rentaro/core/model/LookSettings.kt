package com.rentaro.core.model

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Numeric look settings. Adjustments are stored as floats keyed by name,
 * so new keys can be added without changing the model.
 *
 * Also carries:
 *  - [curves]: per-channel tone curve points.
 *  - [hsl]: per-channel hue/sat/lum values.
 *  - [wheels]: color wheels with amount and luma.
 *  - [auto] / [match] / [correct]: pipeline stages (null = off).
 */
@Serializable
data class LookSettings(
    val adj: Map<String, Float> = emptyMap(),
    val curves: Map<String, List<List<Float>>> = emptyMap(),
    val curvesAmt: Float = 100f,
    val hsl: Map<String, List<Float>> = emptyMap(),
    val wheels: Map<String, Wheel> = emptyMap(),

    /* pipeline stages — null = off */
    val auto: AutoStage? = null,
    val match: MatchStage? = null,
    val correct: CorrectStage? = null,
) {
    fun get(key: String): Float = adj[key] ?: 0f
    fun with(key: String, value: Float): LookSettings {
        // A value within 0.001 of zero removes the key instead of storing it, so get still reads 0
        // and the map stays small; e.g. with("x", 0.0004f) drops "x".
        val cleaned = if (abs(value) < 0.001f) adj - key else adj + (key to value)
        return copy(adj = cleaned)
    }
    /**
     * Any curve entry makes this non-empty, but curvesAmt is never checked.
     */
    val isEmpty: Boolean get() =
        adj.values.all { abs(it) < 0.001f } &&
        curves.isEmpty() &&
        hsl.values.all { it.all { v -> v == 0f } } &&
        wheels.values.all { it.amt == 0f && it.luma == 0f } &&
        auto == null && match == null && correct == null
    fun orNull(): LookSettings? = if (isEmpty) null else this
}
