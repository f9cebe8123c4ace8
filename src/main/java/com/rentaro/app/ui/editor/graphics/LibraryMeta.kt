package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/** Loads the template metadata for a library template. */
internal class LibraryMeta(
    private val editor: GraphicsEditor,
    private val templateId: String,
) {
    /**
     * Same engine lookup as DesignMeta, keyed by the library template id.
     */
    suspend operator fun invoke(): TemplateMeta? =
        editor.engine.load(templateId)
}
