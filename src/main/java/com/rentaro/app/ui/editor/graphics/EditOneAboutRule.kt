package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/**
 * One-shot effect: runs the "graphicAbout" rule for the graphic's template.
 */
internal class EditOneAboutRule(private val api: GraphicsApi, private val instance: GraphicsInstance) {
    /**
     * Only the template id is sent, so the graphic's own values never affect this.
     */
    suspend operator fun invoke(): String? = api.ge.engine.rules("graphicAbout", instance.templateId)
}
