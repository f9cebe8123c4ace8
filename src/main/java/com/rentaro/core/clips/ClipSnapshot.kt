package com.rentaro.core.clips

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.LineBreaker
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import com.rentaro.core.model.parseHex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A fetched clip's edit snapshot (its words, caption lines and look, music and graphics)
 * laid onto the local project made from the clip's video.
 */
object ClipSnapshot {
    private val json = Json { ignoreUnknownKeys = true }

    /** One local project per job and clip; only letters, digits, `_` and `-` survive. */
    fun projectId(jobId: String, clipId: String): String =
        "clip_${jobId}_$clipId".replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * [edit] keys: `words` ({id, text, startMs, endMs}), `captionSegments` (word-id groups),
     * `captionStyle`, `accentColor`, `captionTextColor`, `captionBox` ({xPercent, yPercent,
     * widthPercent}), `captionFontScale`, `captionLines` ("single" / "double") and `music`
     * ({bed}). A key that is missing or unreadable leaves the project's value; caption lines are
     * broken from the words when no groups come.
     */
    fun apply(p: Project, edit: JsonObject, graphics: JsonArray?, language: String?): Project {
        val words = (edit["words"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = o.s("id") ?: return@mapNotNull null
            val a = o.l("startMs") ?: return@mapNotNull null
            val b = o.l("endMs") ?: return@mapNotNull null
            TWord(id, o.s("text") ?: "", a, b)
        }?.sortedBy { it.startMs }
        var st = p.style
        edit.s("captionStyle")?.let { st = st.copy(templateId = it) }
        edit.s("accentColor")?.let { parseHex(it) }?.let { st = st.copy(accentColor = it) }
        edit.s("captionTextColor")?.let { parseHex(it) }?.let { st = st.copy(textColor = it) }
        (edit["captionBox"] as? JsonObject)?.let { b ->
            st = st.copy(
                xPercent = b.d("xPercent")?.toFloat() ?: st.xPercent,
                yPercent = b.d("yPercent")?.toFloat() ?: st.yPercent,
                widthPercent = b.d("widthPercent")?.toFloat() ?: st.widthPercent,
            )
        }
        edit.d("captionFontScale")?.let { st = st.copy(sizeScale = it.toFloat()) }
        edit.s("captionLines")?.let { st = st.copy(rows = if (it == "double") 2 else 1) }
        var out = p.copy(style = st)
        if (words != null) {
            val ids = words.map { it.id }.toSet()
            val groups = (edit["captionSegments"] as? JsonArray)?.mapNotNull { g ->
                (g as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.filter { it in ids }
                    ?.takeIf { it.isNotEmpty() }
            }?.takeIf { it.isNotEmpty() }
            val lines = groups?.map { CaptionLine(it) } ?: LineBreaker.lines(words, st.wordsPerLine)
            out = out.copy(transcript = Transcript(words, language), captions = lines)
        }
        ((edit["music"] as? JsonObject)?.s("bed"))?.let { bed ->
            out = out.copy(timeline = out.timeline.copy(musicChoice = bed))
        }
        graphics?.mapNotNull { runCatching { json.decodeFromJsonElement(GraphicsInstance.serializer(), it) }.getOrNull() }
            ?.let { out = out.copy(graphics = it) }
        return out
    }

    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    private fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
    private fun JsonObject.l(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }
        ?.let { it.longOrNull ?: it.doubleOrNull?.let(Math::round) }
}
