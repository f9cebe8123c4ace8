package com.rentaro.app.aiedits

import com.rentaro.core.model.Project
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Builds the `ask` object for the `beats` call: every visible word's timing, this project's
 * photos with their labels and natural punch durations, flags for the available details, the
 * frame aspect and matching footage shots. Context-absent → null.
 */
object AiEditBeats {
    /** Only the directed looks. */
    private val DIRECTED = setOf("chamak", "kesar")

    /** The `ask` object for one project, or null when there's nothing to direct. */
    fun askOf(project: Project, look: String): JSONObject? {
        if (look !in DIRECTED) return null
        val tc = project.transcript ?: return null

        // Punchable words only — skip hidden ones. Send as float seconds.
        val words = JSONArray()
        for (w in tc.words) {
            if (w.hidden) continue
            words.put(JSONObject().put("id", w.id).put("text", w.text)
                .put("start", w.startMs / 1000.0).put("end", w.endMs / 1000.0))
        }
        // A transcript whose words are all hidden yields null.
        if (words.length() == 0) return null

        val isChamak = look == "chamak"

        // Candidates: this project's photos, each with its label + natural punch duration.
        val photos = JSONArray()
        // Only chamak gets photo candidates; kesar, or unparseable photo JSON, sends an empty
        // array.
        if (isChamak) project.aiEdit.photos?.let { raw ->
            runCatching { JSONArray(raw) }.getOrNull()?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Each element must be an object; getJSONObject throws otherwise, and only the
                    // outer parse is inside runCatching.
                    val p = arr.getJSONObject(i)
                    val c = JSONObject().put("id", p.optString("id")).put("label", p.optString("label"))
                    // The words the photo's clip carries. Omitted if absent or empty.
                    val ws = p.optJSONArray("words")
                    if (ws != null && ws.length() > 0) c.put("words", ws)
                    p.optJSONObject("clip")?.let { clip ->
                        val out = if (clip.has("outPoint")) clip.getDouble("outPoint") else clip.optDouble("duration", 0.0)
                        // Floors the clip length at 0.2 s: inPoint 1.0 and outPoint 1.1 gives 0.2,
                        // not 0.1. With neither outPoint nor duration, out is 0 and the floor
                        // still applies.
                        c.put("clipSec", max(0.2, out - clip.optDouble("inPoint", 0.0)))
                    }
                    // Optional role, sent only when non-empty.
                    val role = p.optString("role")
                    if (role.isNotEmpty()) c.put("role", role)
                    photos.put(c)
                }
            }
        }

        val d = project.aiEdit.details
        // Flags tell the model what's available to punch.
        val details = JSONObject()
            .put("name", isChamak && !d.name.isNullOrBlank())
            .put("phone", isChamak && !d.phone.isNullOrBlank())
            .put("handle", isChamak && !d.handle.isNullOrBlank())
        // Kesar omits the photo key entirely, while name, phone and handle are sent as false.
        if (isChamak) details.put("photo", d.photo != null)

        val ask = JSONObject().put("look", look).put("words", words).put("photos", photos)
            .put("details", details)
        // Video frame aspect (w/h). Omitted if the project has no size yet.
        if (project.height > 0) ask.put("aspect", project.width.toDouble() / project.height)
        // Footage shots and cuts. Only included when THIS footage matches (stale ones never sent).
        if (isChamak) {
            // Footage whose key differs from the current FootageScan.keyOf(project), or that fails
            // to parse, is dropped.
            project.aiEdit.footage?.let { fraw ->
                runCatching { JSONObject(fraw) }.getOrNull()
                    ?.takeIf { it.optString("key") == FootageScan.keyOf(project) }
                    ?.let { f ->
                        val shots = f.optJSONArray("shots") ?: JSONArray()
                        val cuts = f.optJSONArray("cuts") ?: JSONArray()
                        // Footage is sent only when shots or cuts are non-empty.
                        if (shots.length() > 0 || cuts.length() > 0) ask.put("footage", JSONObject()
                            .put("cuts", cuts)
                            .put("shots", shots)
                            .also { o -> f.optString("tone").takeIf { it.isNotEmpty() }?.let { o.put("tone", it) } })
                    }
            }
        }
        return ask
    }
}
