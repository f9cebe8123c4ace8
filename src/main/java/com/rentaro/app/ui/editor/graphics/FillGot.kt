package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/** Fills [g]'s template from [line] and [keys] with the engine's rulesFill rule. */
internal class FillGot(
    private val api: GraphicsApi,
    private val g: GraphicsInstance,
    private val line: String,
    private val keys: String,
) {
    /**
     * Only g's templateId reaches the rule; the graphic's other fields are not sent.
     */
    suspend operator fun invoke(): String? =
        api.ge.engine.rules("rulesFill", g.templateId, line, keys)
}
