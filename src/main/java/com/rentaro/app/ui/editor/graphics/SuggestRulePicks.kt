/*
 * Parses the engine's JSON reply and keeps only entries that carry a string id.
 */
package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.dom.Json

/** Reads engine.rules("suggestForMoment", ...) for a moment as (id, params) pairs. */
internal suspend fun suggestRulePicks(ge: GraphicsEditor, api: GraphicsApi, here: GraphicsApi.Moment):
        List<Pair<String, Map<String, Any>>> {
    // A null reply from the engine means no picks.
    val s = ge.engine.rules("suggestForMoment", api.momentJson(here), 8.0, "") ?: return emptyList()
    val arr = Json.parse(s) as? List<*> ?: return emptyList()
    return arr.mapNotNull { o ->
        val m = o as Map<*, *>
        val id = m["id"] as? String ?: return@mapNotNull null
        // A missing or non-map params becomes an empty map.
        @Suppress("UNCHECKED_CAST")
        val params = m["params"] as? Map<String, Any> ?: emptyMap()
        id to params
    }
}
