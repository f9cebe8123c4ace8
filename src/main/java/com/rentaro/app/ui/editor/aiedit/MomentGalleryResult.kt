package com.rentaro.app.ui.editor.aiedit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.aiedits.EditsEngine

import org.json.JSONObject

// Query the gallery with the current search text, the "all" switch and the
// number of shown items; null when the engine call or parsing fails.
fun momentGalleryResult(
    ctl: EditorController,
    ask: ((JSONObject) -> Unit) -> String,
    q: MutableState<String>,
    all: MutableState<Boolean>,
    shown: MutableIntState,
): JSONObject? = runCatching {
    val engine = EditsEngine.get(ctl.context)
    JSONObject(
        engine.templatesFor(
            ask {
                // The states are read once, when ask runs this builder. Later edits to them need a
                // new query.
                it.put("q", q.value)
                it.put("all", all.value)
                it.put("count", shown.intValue)
            },
        ),
    )
}.getOrNull()
