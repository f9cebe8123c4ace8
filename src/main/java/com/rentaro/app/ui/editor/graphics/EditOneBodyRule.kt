package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/**
 * One-shot effect: runs the "editBody" rule for the graphic, encoded as JSON, and the request.
 */
internal class EditOneBodyRule(
    private val api: GraphicsApi,
    private val instance: GraphicsInstance,
    private val request: String,
    private val spoken: String,
    private val videoMs: Double,
    private val variant: Boolean,
    private val partsJson: String,
    private val picturesJson: String,
    private val soundsJson: String
) {
    /**
     * Template id and encoded body both come from the same instance, unlike the again and apply
     * rules, which encode a separate current graphic.
     */
    suspend operator fun invoke(): String? = api.ge.engine.rules(
        "editBody", instance.templateId, GraphicJson.encode(instance), request,
        spoken, videoMs, variant, partsJson, picturesJson, soundsJson,
    )
}
