package com.rentaro.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToLong

/**
 * The AI-edit blob — the record of the AI editor's decisions, persisted on the project.
 *
 * All fields are OPTIONAL — the AI editor fills only what it touched.
 */
@Serializable
data class AiEdit(
    val analysis: String? = null,
    val directed: String? = null,
    val wordsKey: String? = null,
    val analysisFailed: String? = null,
    val stock: String? = null,
    val looks: Map<String, String> = emptyMap(),
    val beats: Map<String, String> = emptyMap(),
    val custom: AiCustom = AiCustom(),
    val graphicsOff: Boolean = false,
    val photos: String? = null,
    val details: AiDetails = AiDetails(),
    val kesar: String? = null,
    val footage: String? = null,
    val bed: String? = null,
    val cues: String? = null,
    val score: String? = null,
    val closing: Boolean? = null,
    val light: String? = null,
    val cuts: String? = null,
    // Sound-effect plan: a JSON array of instance specs, kept as a blob.
    val sfx: String? = null,
    // Whether the edit places Add clip cues for the user's own photos and clips at the scenes that fit them.
    val mediaCue: Boolean = false,
    // The own clip being placed from the panel (its id and orientation), the find-media scene and its asks.
    val placingId: String? = null,
    val placingVertical: String? = null,
    val placingScene: Int = 0,
    val placingAsk: List<AiAsk>? = null,
) {
    /** True until the director has planned the edit: nothing can be placed against its scenes yet. */
    val planning: Boolean get() = directed == null

    companion object {
        /** The looks whose persisted [sfx] plan is turned into sound-effect instances. */
        val PLAN_SOUND_LOOKS = setOf("tadka")

        /** The sound-effect instances of the project's AI edit, for looks in [PLAN_SOUND_LOOKS]. */
        fun lookSfx(p: Project): List<SfxInstance> {
            val look = aiEditLookOf(p.style.templateId) ?: return emptyList()
            if (look !in PLAN_SOUND_LOOKS) return emptyList()
            // Malformed JSON or a non-array value yields no instances instead of throwing.
            val arr = runCatching { p.aiEdit.sfx?.let { Json.parseToJsonElement(it) as? JsonArray } }
                .getOrNull() ?: return emptyList()
            // Instances without an sfxId or a finite, non-negative atMs are dropped; the count is capped.
            return arr.mapIndexedNotNull { i, el ->
                val o = (el as? JsonObject) ?: return@mapIndexedNotNull null
                // A numeric or null value for a string key counts as absent.
                fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
                fun num(k: String) = (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
                val sfxId = str("sfxId") ?: return@mapIndexedNotNull null
                val atMs = num("atMs")?.takeIf { it.isFinite() && it >= 0 } ?: return@mapIndexedNotNull null
                // The fallback id uses the index in the stored array, not among kept items, so it
                // stays the same when earlier entries are dropped. roundToLong rounds half up, so
                // 12.5 becomes 13. A missing gain means 1.0.
                SfxInstance(str("id") ?: "ed_$i", sfxId, atMs.roundToLong(), (num("gain") ?: 1.0).toFloat())
            }.take(300)
        }
    }
}

/** One idea a find-media scene asks the user for: its icon key, the capture step and what it stands for. */
@Serializable
data class AiAsk(val icon: String? = null, val step: String? = null, val claim: String? = null)
