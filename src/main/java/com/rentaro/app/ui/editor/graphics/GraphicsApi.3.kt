package com.rentaro.app.ui.editor.graphics

import android.content.Context
import android.net.Uri
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Sfx
import com.rentaro.render.graphics.TemplateMeta
import com.rentaro.render.graphics.dom.Json
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

// AI graphics requests: building parameter and picture lists, remembering recent
// requests, and applying sound and picture edits to the project.
class GraphicsApi(
    private val controller: EditorController,
    private val editor: GraphicsEditor
) {
    /** Why the last AI graphics edit request returned nothing. */
    var lastWhy: String? = null
        private set

    /** The template's parameters as a JSON array. */
    private fun paramsJson(meta: TemplateMeta): String = meta.params.joinToString(",", "[", "]") { p ->
        val def = when (val d = p.default) {
            is String -> Json.quote(d)
            is Boolean -> d.toString()
            is Number -> d.toString()
            else -> "null"
        }
        val sb = StringBuilder()
        sb.append(
            "{\"type\":${Json.quote(p.type)},\"key\":${Json.quote(p.key)}" +
                ",\"label\":${Json.quote(p.label)},\"default\":$def"
        )
        if (p.group != null) sb.append(",\"group\":${Json.quote(p.group!!)}")
        if (p.type == "number") sb.append(",\"min\":${p.min},\"max\":${p.max},\"step\":${p.step}")
        if (p.maxLength != null) sb.append(",\"maxLength\":${p.maxLength}")
        if (p.multiline) sb.append(",\"multiline\":true")
        if (p.options.isNotEmpty()) {
            sb.append(",\"options\":" + p.options.joinToString(",", "[", "]") {
                "{\"value\":${Json.quote(it.first)},\"label\":${Json.quote(it.second)}}"
            })
        }
        sb.append("}").toString()
    }

    /** Example prompts for [templateId], from its `aiExamples` rule. */
    fun examples(templateId: String): List<String> {
        val s = editor.engine.rules("aiExamples", templateId) ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        return (Json.parse(s) as? List<String>) ?: emptyList()
    }

    /** Up to five recent graphics prompts, most recent first. */
    fun recent(): List<String> {
        val sp = controller.context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE)
        val raw = sp.getString("graphics_ai_recent", "")!!
        return raw.split('\u0001').filter { it.isNotBlank() }.take(5)
    }

    private fun remember(request: String) {
        // The request moves to the front without duplicates, capped at five: [a,b,c,d,e] plus c
        // gives [c,a,b,d,e].
        val next = (listOf(request) + recent().filter { it != request }).take(5)
        controller.context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE).edit()
            .putString("graphics_ai_recent", next.joinToString("\u0001")).apply()
    }

    // ---- AI graphics editor ----
    /** Ask the AI to edit graphics. Returns (response, rawJson) or sets [lastWhy]. */
    private suspend fun ask(requestJson: String): Pair<Map<String, Any?>, String>? {
        val (code, body) = post("/api/graphics/edit", requestJson)
        when {
            // 501 and 429 are checked before the general failure case so they keep their own
            // reasons.
            code == 501 -> { lastWhy = "off"; return null }
            code == 429 -> { lastWhy = "busy"; return null }
            code != 200 || body == null -> { lastWhy = "failed"; return null }
        }
        @Suppress("UNCHECKED_CAST")
        val obj = runCatching { Json.parse(body) as? Map<String, Any?> }.getOrNull()
            ?: run { lastWhy = "failed"; return null }
        // The raw "edit" text is returned alongside the parsed map, with "{}" when the field is
        // absent.
        return obj to (extractField(body, "edit") ?: "{}")
    }

    /** Sound effects within [g], as layer-local `{"atMs":..,"sfxId":..}` JSON. */
    internal fun soundsOn(g: GraphicsInstance): String = controller.project.timeline.sfx
        .mapNotNull { s ->
            val outMs = controller.track.outMs(s.atMs) ?: return@mapNotNull null
            // Sounds in cut-out source (outMs null) are skipped. With startMs 2000, a sound at
            // output 2500 gives local 500. Both layer ends are inclusive.
            val local = outMs - g.startMs
            if (local in 0..g.durationMs)
                "{\"atMs\":$local,\"sfxId\":${Json.quote(s.sfxId)}}"
            else null
        }
        .joinToString(",", "[", "]")

    /** Pictures the user can replace the AI’s generation with. */
    internal fun picturesOffered(): String = controller.project.timeline.media
        .filter { it.kind == MediaKind.IMAGE }
        .joinToString(",", "[", "]") {
            "{\"id\":${Json.quote(it.id)},\"name\":${Json.quote(it.name)}}"
        }

    /** Apply a sound edit: optionally clears sounds inside the layer’s window, then adds. */
    private fun applySounds(id: String, soundsJson: String?, step: String) {
        // An absent field and a JSON null both mean there is no sound edit.
        if (soundsJson == null || soundsJson == "null") return
        @Suppress("UNCHECKED_CAST")
        val o = runCatching { Json.parse(soundsJson) as? Map<String, Any?> }.getOrNull() ?: return
        val g = controller.project.graphics.firstOrNull { it.id == id } ?: return
        // Source-time bounds of the layer's window.
        val winLo = minOf(srcOf(g, 0L), srcOf(g, g.durationMs - 1))
        val winHi = maxOf(srcOf(g, 0L), srcOf(g, g.durationMs - 1))
        val clear = o["clear"] == true
        @Suppress("UNCHECKED_CAST")
        val add = ((o["add"] as? List<Map<String, Any?>>) ?: emptyList()).mapNotNull { m ->
            val sfxId = m["sfxId"] as? String ?: return@mapNotNull null
            val atMs = (m["atMs"] as? Number)?.toDouble() ?: return@mapNotNull null
            // Fractional times are rounded, so 1234.6 becomes 1235. Gain defaults to 1 when
            // missing.
            Sfx.new(sfxId, srcOf(g, Math.round(atMs)), (m["gain"] as? Number)?.toFloat() ?: 1f)
        }
        controller.edit(step, true) { p ->
            val t = p.timeline
            // Clearing works in source time: every sound between the two source bounds is removed,
            // even ones cut out of the output between them.
            val kept = if (clear) t.sfx.filterNot { it.atMs in winLo..winHi } else t.sfx
            // Kept and added sounds go in one edit step, re-sorted by time.
            p.copy(timeline = t.copy(sfx = (kept + add).sortedBy { it.atMs }))
        }
    }

    /** A layer-local output time → source time (identity when uncut). */
    private fun srcOf(g: GraphicsInstance, localMs: Long): Long =
        if (controller.track.segs.isEmpty()) g.startMs + localMs
        else controller.track.srcMs(g.startMs + localMs)

    /** Apply a picture replacement: writes the user’s picture into the key. */
    private suspend fun applyPictures(id: String, picturesJson: String?, step: String) {
        if (picturesJson == null || picturesJson == "null") return
        @Suppress("UNCHECKED_CAST")
        val list = runCatching { Json.parse(picturesJson) as? List<Map<String, Any?>> }
            .getOrNull() ?: return
        for (m in list) {
            val key = m["key"] as? String ?: continue
            val media = controller.track.media(m["media"] as? String) ?: continue
            // The file is read off the main thread. Entries with no key, unknown media or no data
            // URL are skipped.
            val url = withContext(Dispatchers.IO) {
                pictureDataUrl(controller.context, Uri.fromFile(File(media.path)))
            }.first ?: continue
            // Each picture is its own edit under the same step name.
            controller.edit(step, true) { p ->
                p.copy(graphics = p.graphics.map { g ->
                    if (g.id == id) g.copy(params = g.params + (key to JsonPrimitive(url))) else g
                })
            }
        }
    }
}
