package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/**
 * One-shot effect: runs the "swapAgain" rule with the current graphic encoded as JSON.
 */
internal class EditOneAgainRule(
    private val api: GraphicsApi,
    private val instance: GraphicsInstance,
    private val current: GraphicsInstance,
    private val request: String
) {
    /**
     * The template id comes from instance but the encoded body from current, which may differ.
     */
    suspend operator fun invoke(): String? =
        api.ge.engine.rules("swapAgain", instance.templateId, GraphicJson.encode(current), request)
}
