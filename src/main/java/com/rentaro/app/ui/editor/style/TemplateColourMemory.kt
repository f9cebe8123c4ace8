package com.rentaro.app.ui.editor.style

import com.rentaro.core.edit.TemplateRules

/**
 * In-memory template colour overrides per project, keyed by template id. Nothing is
 * persisted; the map lives only as long as the process.
 */
object TemplateColourMemory {

    private val byProject = HashMap<String, Map<String, TemplateRules.Colours>>()

    fun of(projectId: String): Map<String, TemplateRules.Colours> =
        byProject[projectId].orEmpty()

    fun set(projectId: String, m: Map<String, TemplateRules.Colours>) {
        // This replaces the project's whole map rather than merging, and of() then returns this
        // map as given.
        byProject[projectId] = m
    }
}
