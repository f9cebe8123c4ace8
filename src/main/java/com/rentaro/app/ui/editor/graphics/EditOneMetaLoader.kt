package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.TemplateMeta

/**
 * One-shot effect: loads the template meta of the graphic's template.
 */
internal class EditOneMetaLoader(private val api: GraphicsApi, private val instance: GraphicsInstance) {
    /**
     * Keyed by template id, so graphics sharing a template load the same meta.
     */
    suspend operator fun invoke(): TemplateMeta? = api.ge.engine.load(instance.templateId)
}
