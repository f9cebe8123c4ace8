package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/** The swapped-to template's meta, loaded by the engine. */
internal class EditLoadTemplate(private val api: GraphicsApi, private val swap: String) {
    /**
     * This loads by the swap id, not by the graphic's current templateId.
     */
    suspend operator fun invoke(): TemplateMeta? = api.ge.engine.load(swap)
}
