package com.rentaro.core.clips

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * What the clipper is told before it runs: the part of the video to look in, how many clips to
 * pick, and the choices that shape them.
 *
 * Durations are whole milliseconds.
 */
data class ClipOptions(
    /** Where the part of the video starts, in ms. null = the very beginning. */
    val startMs: Long? = null,
    /** Where it ends, in ms. null = the very end. */
    val endMs: Long? = null,
    /** How many clips to pick (1–20). */
    val count: Int = 8,
    /** Clip lengths to use (ClipChoices.LENGTHS ids). Empty = let it mix them. */
    val lengths: List<String> = emptyList(),
    /** Cut style. */
    val edit: String = "auto",
    /** Frame shape (ClipChoices.SHAPES id). */
    val shape: String = "9:16",
    /** Whose clips to make (ClipChoices.FOCUS id). */
    val focus: String = "anyone",
    /** What to find moments about. Empty = no topic. At most 300 characters. */
    val topic: String = "",
    /** Caption template id. null = no preference. */
    val template: String? = null,
    /** Whether each clip gets its hook read across the top. */
    val hookTitle: Boolean = true,
    /** What kind of video the source is (ClipChoices.GENRES id). */
    val genre: String = "auto",
    /** How the picture is arranged inside the frame (ClipChoices.LAYOUTS id). */
    val layout: String = "speaker",
    /** How the hook is written (a [HookStyles] style). "auto" = no fixed style. */
    val hookStyle: String = "auto",
) {
    fun toJson(): JsonObject = buildJsonObject {
        // Null times are written as JSON null, so the key is always present.
        put("startMs", startMs?.let(::JsonPrimitive) ?: JsonNull)
        put("endMs", endMs?.let(::JsonPrimitive) ?: JsonNull)
        put("count", count); put("lengths", buildJsonArray { lengths.forEach { add(JsonPrimitive(it)) } })
        put("edit", edit); put("shape", shape); put("focus", focus); put("topic", topic)
        put("template", template?.let(::JsonPrimitive) ?: JsonNull)
        put("hookTitle", hookTitle); put("genre", genre); put("layout", layout)
        put("hookStyle", hookStyle)
    }

    /**
     * Change what kind of video this is. A gaming video that still has the speaker layout
     * switches to the screen layout; any other layout is kept.
     */
    fun withGenre(g: String): ClipOptions = copy(
        genre = g,
        layout = if (g == "gaming" && layout == "speaker") "screen" else layout,
    )

    /**
     * Adds [l] if absent, otherwise removes one occurrence of it.
     */
    fun toggleLength(l: String): ClipOptions =
        copy(lengths = if (l in lengths) lengths - l else lengths + l)

    /** How much of the video was picked to be looked at, in seconds. */
    fun partSeconds(sourceSeconds: Double): Double {
        // With no end set, the whole source counts. A 90.5 s source with no range gives 90.5, and
        // the result is never below 0.
        val endAt = endMs ?: (sourceSeconds * 1000.0).roundToLong()
        val startAt = startMs ?: 0L
        return max(0.0, (endAt - startAt) / 1000.0)
    }

    companion object {
        /** Longest part of a source that is looked at: three hours. */
        private const val MAX_WATCH_MS = 3 * 60 * 60 * 1000L

        val DEFAULT = ClipOptions()

        /**
         * The default for a known-length source: when it is longer than three hours, watch the
         * first three hours.
         */
        fun forVideo(seconds: Double): ClipOptions = DEFAULT.copy(
            endMs = if (seconds > MAX_WATCH_MS / 1000.0) MAX_WATCH_MS else null,
        )

        /** Marks a time that was sent but could not be read. */
        private const val BAD = Long.MIN_VALUE

        /** Rehydrate from stored json, defaulting anything missing or off. */
        fun fromJson(o: JsonObject?): ClipOptions {
            // Only hookStyle is checked against a list here. Other ids, count and times are taken
            // as stored, with defaults only for missing or unreadable values.
            if (o == null) return DEFAULT
            fun s(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
            fun n(key: String) = (o[key] as? JsonPrimitive)?.doubleOrNull
            return ClipOptions(
                startMs = n("startMs")?.toLong(),
                endMs = n("endMs")?.toLong(),
                count = n("count")?.toInt() ?: 8,
                lengths = (o["lengths"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                edit = s("edit") ?: "auto",
                shape = s("shape") ?: "9:16",
                focus = s("focus") ?: "anyone",
                topic = s("topic") ?: "",
                template = s("template"),
                hookTitle = (o["hookTitle"] as? JsonPrimitive)?.booleanOrNull != false,
                genre = s("genre") ?: "auto",
                layout = s("layout") ?: "speaker",
                hookStyle = s("hookStyle")?.takeIf(HookStyles::isStyle) ?: "auto",
            )
        }

        /**
         * Read the clipping request out of what the editor sent. Anything that isn't the declared
         * shape fails with the name of the field. [sourceSeconds] is the length of the whole source.
         */
        fun parse(raw: JsonObject?, sourceSeconds: Double): OptionsResult {
            val o: JsonObject = raw ?: JsonObject(emptyMap())
            // Written as a negation so that a NaN length fails here too, not only zero or below.
            if (!(sourceSeconds > 0)) return fail("durationMs", "The video length is missing.")
            // Sources longer than three hours (with a second of slack) are turned away.
            if (sourceSeconds > 10_801.0)
                return fail("durationMs", "Videos up to 3 hours are taken. Pick a part of it, or split it.")
            val rawStart = o.millis("startMs")
            val rawEnd = o.millis("endMs")
            if (rawStart == BAD) return fail("startMs", "The start of the part is not a time.")
            if (rawEnd == BAD) return fail("endMs", "The end of the part is not a time.")

            // Times past the source are pulled in to its length. A start of 0 and an end at or
            // past the source end become null, meaning the edge of the video. With a 600 s source,
            // a start of 700000 is clamped to 600000, the length is 0, and the request fails.
            val sourceMs = Math.round(sourceSeconds * 1000)
            val startMs = rawStart?.takeIf { it > 0 }?.let { min(it, sourceMs) }
            val endMs = rawEnd?.takeIf { it < sourceMs }
            val length = (endMs ?: sourceMs) - (startMs ?: 0L)
            // The part is checked after clamping. Start 30000 with end 80000 is 50 s and fails.
            if (length < 60_000L)
                return fail("endMs", "Pick at least 60 seconds of the video to look in.")

            // Missing or "" gives 8. A number or numeric string must be a whole value from 1 to
            // 20, so "12" and 3.0 pass and 2.5 fails.
            val count = if (o["count"].isEmpty()) 8 else run {
                val c = (o["count"] as? JsonPrimitive).let { if (it?.isString == true) it.content.toDoubleOrNull() else it?.doubleOrNull }
                if (c == null || c != floor(c) || c < 1 || c > 20) return fail("count", "Ask for 1 to 20 clips.")
                c.toInt()
            }
            val lengths = if (o["lengths"] == null || o["lengths"] is JsonNull) emptyList() else run {
                val all = ClipChoices.LENGTHS.map { it.id }
                val picked = (o["lengths"] as? JsonArray)
                    ?.map { if (it is JsonPrimitive && it.isString) it.content else null }
                    ?: return fail("lengths", "Pick clip lengths from the list.")
                if (picked.any { it == null || it !in all }) return fail("lengths", "Pick clip lengths from the list.")
                // Empty and all of them are the same ask — let it mix.
                val chosen = all.filter { it in picked }
                if (chosen.size == all.size) emptyList() else chosen
            }
            val edit = pick(o, "edit", ClipChoices.EDITS, "auto") ?: return fail("edit", "Pick an edit from the list.")
            val shape = pick(o, "shape", ClipChoices.SHAPES, "9:16") ?: return fail("shape", "Pick a shape from the list.")
            val focus = pick(o, "focus", ClipChoices.FOCUS, "anyone") ?: return fail("focus", "Pick whose clips from the list.")
            val genre = pick(o, "genre", ClipChoices.GENRES, "auto") ?: return fail("genre", "Pick a kind of video from the list.")
            val layout = pick(o, "layout", ClipChoices.LAYOUTS, "speaker") ?: return fail("layout", "Pick a layout from the list.")
            if (o["topic"] != null && o["topic"] !is JsonNull &&
                (o["topic"] !is JsonPrimitive || !(o["topic"] as JsonPrimitive).isString))
                return fail("topic", "The topic must be words.")
            val topicRaw = (o["topic"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.replace(Regex("\\s+"), " ")?.trim() ?: ""
            if (topicRaw.length > 300) return fail("topic", "Keep the topic under 300 characters.")
            val template = if (o["template"] != null && o["template"] !is JsonNull) {
                val t = (o["template"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // "" and "auto" are accepted and stored as null, the same as not sending a
                // template.
                if (t == null || (t != "" && t != "auto" && !ClipChoices.isTemplateId(t)))
                    return fail("template", "Pick a caption template from the list.")
                t.takeIf { it != "" && it != "auto" }
            } else null
            // Only an explicit false turns the hook title off. A missing field or a non-boolean
            // leaves it on.
            val hookTitle = (o["hookTitle"] as? JsonPrimitive)?.booleanOrNull != false

            return OptionsResult.Ok(
                ClipOptions(
                    startMs = startMs, endMs = endMs, count = count, lengths = lengths, edit = edit,
                    shape = shape, focus = focus, topic = topicRaw, template = template, hookTitle = hookTitle,
                    genre = genre, layout = layout,
                    hookStyle = (o["hookStyle"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?.takeIf(HookStyles::isStyle) ?: "auto",
                ),
                // Rounded up to whole seconds.
                ceil(length / 1000.0).toInt(),
            )
        }

        private fun fail(key: String, message: String) = OptionsResult.Bad(key, message)
        private fun JsonElement?.isEmpty(): Boolean = this == null || this is JsonNull ||
            (this is JsonPrimitive && this.isString && this.content == "")

        /**
         * Missing, JSON null and "" all mean not sent and give null. Numeric strings are read like
         * numbers, and the result is rounded to the nearest ms, so "1500.6" gives 1501.
         */
        private fun JsonObject.millis(key: String): Long? {
            val el = this[key]
            if (el.isEmpty()) return null
            val n = (el as? JsonPrimitive)?.let { if (it.isString) it.content.toDoubleOrNull() else it.doubleOrNull }
            // Negative, NaN, infinite, non-numeric and non-primitive values all come back as BAD,
            // so a caller can tell "unreadable" apart from "not sent".
            if (n == null || !n.isFinite() || n < 0) return BAD
            return Math.round(n)
        }

        private fun pick(o: JsonObject, key: String, choices: List<ClipChoices.Choice>, default: String): String? {
            // Missing, null or "" gives the default. A non-string or an id not in [choices] gives
            // null, which the caller turns into a failure for that field.
            if (o[key].isEmpty()) return default
            val v = (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            return v.takeIf { s -> choices.any { it.id == s } }
        }
    }
}
