package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/** Loads the template metadata for a saved design. */
internal class DesignMeta(
    private val editor: GraphicsEditor,
    private val design: TalkDesigner.Design,
) {
    /**
     * The design id is passed to the engine as the template id.
     */
    suspend operator fun invoke(): TemplateMeta? =
        editor.engine.load(design.id)
}
