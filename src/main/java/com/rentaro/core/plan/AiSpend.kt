package com.rentaro.core.plan

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Derives the premium-compute kinds of a job from its body JSON and decides
 * whether the job meters AI minutes. Only the kinds in [AI_MINUTE_KINDS]
 * charge AI minutes.
 */
object AiSpend {
    const val AIEDIT = "aiedit" // aiEdit block, edits job, or an "ae_" caption style
    const val SPATIAL = "spatial" // spatial / roomFollow
    const val BEATS = "beats" // templateSlots.beats
    const val BEHIND = "behind" // matteKey / cloudMatteJobId / matteWindows / subjectSplit
    const val PROPERTY = "property" // propertyPlans / listingMedia

    val AI_MINUTE_KINDS = listOf(AIEDIT)

    // A value counts as present unless it is null, empty, an empty string or `false`.
    private fun there(v: JsonElement?): Boolean {
        // A JsonNull is ruled out first because it is itself a JsonPrimitive and would otherwise
        // reach the cast below.
        if (v == null || v is JsonNull) return false
        if (v is JsonArray) return v.isNotEmpty()
        if (v is JsonObject) return v.isNotEmpty()
        val p = v as JsonPrimitive
        if (p.isString) return p.content.isNotEmpty()
        // Only an unquoted false is absent here. Numbers, unquoted true and the string "false"
        // (non-empty at the line above) all count as present.
        return p.booleanOrNull != false
    }

    /** An AI edit job is marked by an edits block whose engine is "edits"
     * and which carries a lookId, words, footage and media. */
    private fun editsJob(body: JsonObject): Boolean {
        val e = body["edits"] as? JsonObject ?: return false
        val engine = e["engine"]
        val lookId = e["lookId"]
        // lookId must be a string but may be empty; words and media only need to be arrays, even
        // empty ones.
        return engine is JsonPrimitive && engine.isString && engine.content == "edits" &&
            lookId is JsonPrimitive && lookId.isString &&
            e["words"] is JsonArray &&
            (e["footage"] is JsonObject || e["footage"] is JsonArray) &&
            e["media"] is JsonArray
    }

    /** The kinds a job charges — body is the parsed job body JSON. A null
     * body yields no kinds. */
    fun kindsOf(body: JsonObject?): List<String> {
        if (body == null) return emptyList()
        val out = ArrayList<String>(5)
        // Overrides may be an object, whose values are used, or an array. Any other shape
        // contributes no slots.
        val segOverrides = (body["segmentStyleOverrides"] as? JsonObject)?.values?.toList()
            ?: (body["segmentStyleOverrides"] as? JsonArray)?.toList()
            ?: emptyList()
        // A missing captionStyle adds a null slot, which the "ae_" prefix test simply skips.
        val slots = segOverrides + listOf(body["captionStyle"])
        val hasAiPass = there(body["aiEdit"]) ||
            editsJob(body) ||
            slots.any { it is JsonPrimitive && it.isString && it.content.startsWith("ae_") }
        if (hasAiPass) out.add(AIEDIT)

        val beats = (body["templateSlots"] as? JsonObject)?.get("beats")
        if (there(beats)) out.add(BEATS)

        val split = body["subjectSplit"] as? JsonPrimitive
        if (there(body["matteKey"]) || there(body["cloudMatteJobId"]) ||
            there(body["matteWindows"]) ||
            (split != null && !split.isString && split.booleanOrNull == true)
        ) out.add(BEHIND)

        if (there(body["spatial"]) || there(body["roomFollow"])) out.add(SPATIAL)

        if (there(body["propertyPlans"]) || there(body["listingMedia"])) out.add(PROPERTY)
        // Each kind appears at most once, in the fixed order aiedit, beats, behind, spatial,
        // property, whatever the key order of the body.
        return out
    }

    fun chargesAiMinutes(body: JsonObject?): Boolean =
        kindsOf(body).any { it in AI_MINUTE_KINDS }

    /** Export seconds when a kind charges AI minutes, else 0. */
    fun aiSeconds(exportSeconds: Int, body: JsonObject?): Int =
        if (chargesAiMinutes(body)) exportSeconds else 0
}
