/*
 * Sends the base and directed readings, the direction and the take's unhidden words to the
 * on-device revision engine off the main thread, and parses its reply as JSON.
 */
package com.rentaro.app.aiedits

import com.rentaro.core.model.Project
import com.rentaro.render.aiedits.EditsEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** On-device revision by [EditsEngine] over the visible words; null when it fails. */
internal suspend fun askRevision(
    c: AiEditController,
    p: Project,
    base: String,
    d: String,
    direction: JSONObject,
): JSONObject? = withContext(Dispatchers.Default) {
    // Times go out in seconds, so a word ending at 1500 ms is sent as 1.5.
    val words = JSONArray()
    (p.transcript?.words ?: emptyList()).forEach { w ->
        if (!w.hidden) words.put(JSONObject()
            .put("id", w.id).put("text", w.text)
            .put("start", w.startMs / 1000.0).put("end", w.endMs / 1000.0))
    }
    // Malformed base or d, an engine failure or an unparseable reply all yield null.
    runCatching {
        JSONObject(EditsEngine.get(c.ctl.context).revise(JSONObject()
            .put("base", JSONObject(base)).put("directed", JSONObject(d))
            .put("direction", direction).put("words", words).toString()))
    }.getOrNull()
}
