package com.rentaro.app.ui.editor.sheets

import com.rentaro.app.ui.editor.EditorController

/**
 * Registry of layer row sources keyed by name. [register] adds or replaces a
 * source; [rows] concatenates the rows of all sources in registration order,
 * treating a source that throws as empty.
 */
object LayerSources {
    /**
     * Re-registering an existing key keeps its original position, since LinkedHashMap order
     * follows first insertion.
     */
    private val sources = LinkedHashMap<String, (EditorController) -> List<LayerRow>>()

    fun register(key: String, source: (EditorController) -> List<LayerRow>) { sources[key] = source }
    fun rows(ctl: EditorController): List<LayerRow> = sources.values.flatMap { runCatching { it(ctl) }.getOrDefault(emptyList()) }
}
