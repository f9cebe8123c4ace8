package com.rentaro.app.ui.editor.graphics

import android.net.Uri
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.GraphicGroups
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

class GraphicsApi(
    private val ctl: EditorController,
    private val ge: GraphicsEditor,
) {

    private suspend fun applyAdded(id: String, addJson: String?, step: String) {
        // The literal text "null" counts as no additions; unparseable JSON is ignored as well.
        val arcs = addJson?.takeIf { it != "null" } ?: return
        val additions = runCatching { JSONArray(arcs) }.getOrNull() ?: return
        if (additions.length() == 0) return
        val instance = ctl.project.graphics.find { it.id == id } ?: return
        val group = instance.group ?: GraphicGroups.newId()
        // The group is committed in its own edit before any addition is built, so the instance
        // stays grouped even if every addition is skipped.
        if (instance.group == null) ctl.edit(step, commit = true) { p -> p.copy(graphics = p.graphics.map { if (it.id == id) it.copy(group = group) else it }) }
        val added = mutableListOf<GraphicsInstance>()
        for (i in 0 until additions.length()) {
            val arc = additions.optJSONObject(i) ?: continue
            val kind = arc.optString("kind")
            val templateId = when (kind) {
                "text" -> "text_layer"
                "drawing" -> arc.optString("templateId")
                else -> "image_layer"
            }
            // Vector additions are rendered to a picture before being placed.
            var image = ""
            if (kind == "vector") {
                val svg = arc.optString("svg")
                // A vector entry is skipped when its aspect or picture cannot be produced.
                val aspect = withContext(Dispatchers.IO) { ge.engine.rules("svgAspect", svg) }?.toDoubleOrNull() ?: continue
                image = withContext(Dispatchers.Default) { svgPicture(svg, aspect) } ?: continue
            }
            val meta = withContext(Dispatchers.IO) { ge.engine.templateMeta(templateId) } ?: continue
            val picture = if (kind == "picture") {
                val asset = ctl.track.media(arc.optString("media").takeIf { it.isNotEmpty() }) ?: continue
                withContext(Dispatchers.IO) { pictureDataUrl(ctl.context, Uri.fromFile(File(asset.path))) }.first ?: continue
            } else {
                ""
            }
            val settings = arc.optJSONObject("settings")
            val overrides = LinkedHashMap<String, JsonPrimitive>()
            // Only number, boolean and string settings are kept; nested values are dropped.
            settings?.keys()?.forEach { key ->
                when (val v = settings.opt(key)) {
                    is Number -> overrides[key] = JsonPrimitive(v)
                    is Boolean -> overrides[key] = JsonPrimitive(v)
                    is String -> overrides[key] = JsonPrimitive(v)
                    else -> Unit
                }
            }
            // Kind-specific overrides are written after the settings, so they replace any settings
            // entry with the same key.
            when (kind) {
                "text" -> overrides["text"] = JsonPrimitive(arc.optString("text"))
                "picture" -> overrides["image"] = JsonPrimitive(picture)
                "vector" -> {
                    overrides["image"] = JsonPrimitive(image)
                    overrides["shadow"] = JsonPrimitive(false)
                    overrides["radius"] = JsonPrimitive(0)
                    overrides["border"] = JsonPrimitive(0)
                    overrides["fit"] = JsonPrimitive("contain")
                    overrides["enter"] = JsonPrimitive("none")
                    overrides["leave"] = JsonPrimitive("none")
                    overrides["float"] = JsonPrimitive(false)
                }
                else -> overrides["transparentBackground"] = JsonPrimitive(true)
            }
            // atMs is relative to the instance: start 2000 and atMs 500 place at 2500, capped at
            // the instance end.
            val durationMs = arc.optLong("durationMs", meta.defaultDurationMs)
            // Passing project graphics plus earlier additions lets placement account for entries
            // from this batch, which are not yet in the project.
            val placed = Graphics.place(
                templateId,
                durationMs,
                GraphicsBox(meta.boxX, meta.boxY, meta.boxW),
                instance.startMs + arc.optLong("atMs"),
                instance.startMs + instance.durationMs,
                ctl.project.graphics + added,
                overrides,
            )
            val json = JSONObject(GraphicJson.encode(placed))
            // Box and anim from the entry replace the placed values; an entry that fails to decode
            // is dropped.
            arc.optJSONObject("box")?.let { json.put("box", it) }
            json.put("group", group)
            arc.optJSONObject("anim")?.let { json.put("anim", it) }
            GraphicJson.decode(json.toString())?.let { added += it }
        }
        if (added.isNotEmpty()) {
            ctl.edit(step, commit = true) { p -> p.copy(graphics = p.graphics + added) }
        }
    }

}
