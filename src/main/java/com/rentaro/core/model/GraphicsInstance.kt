package com.rentaro.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One graphic instance, placed on screen in [box] over a range of the timeline.
 */
@Serializable
public data class GraphicsInstance(
    val id: String,
    val templateId: String,
    val startMs: Long,
    val durationMs: Long,
    val box: GraphicsBox,
    val rotationDeg: Float? = null,
    val flipX: Boolean? = null,
    val flipY: Boolean? = null,
    val opacity: Float? = null,
    val aspect: Float? = null,
    val rate: Float? = null,
    val beats: List<Long>? = null,
    val timeMap: List<List<Long>>? = null,
    val backdrop: Boolean? = null,
    val params: Map<String, JsonPrimitive> = emptyMap(),
    val z: Int? = null,
    val hidden: Boolean? = null,
    val cap: String? = null,
    val sfxOff: Boolean? = null,
    val hush: Boolean? = null,
    val parts: Map<String, PartOffset>? = null,
    val autoFill: Boolean? = null,
    val kf: Map<String, List<GraphicKeyframe>>? = null,
    val blend: String? = null,
    val group: String? = null,
    /**
     * Whole-item animation.
     */
    val anim: ItemAnimations? = null,
    /**
     * Per-instance mask settings.
     */
    val mask: MaskSettings? = null,
    /**
     * Per-item look settings.
     */
    val look: LookSettings? = null,
    /**
     * Link group this graphic belongs to.
     */
    val link: ClipLink? = null,
    /**
     * Per-part animation keys.
     */
    val partMotion: JsonObject? = null,
    /**
     * Raw `params` JSON object, for values not readable as [params].
     */
    val paramsRaw: JsonObject? = null,
)
