package com.rentaro.app.ui.editor.aiedit

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.aiedits.EditsEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Ask the engine for the templates with "pick" set to the chosen id, off the
// main thread; a successful result is handed to onPick.
suspend fun momentGalleryTemplates(
    onPick: (JSONObject) -> Unit,
    ctl: EditorController,
    ask: ((JSONObject) -> Unit) -> String,
    id: String,
) {
    val next = withContext(Dispatchers.Default) {
        // Any failure, including an unparsable engine reply, becomes null, so onPick is skipped.
        runCatching {
            val engine = EditsEngine.get(ctl.context)
            JSONObject(engine.templatesFor(ask { it.put("pick", id) }))
        }.getOrNull()
    }
    // Runs back in the caller's context once withContext returns.
    if (next != null) onPick(next)
}
