/*
 * Wraps one call to the engine's "editApply" rule, passing the template id, the current graphic as
 * JSON, the edit JSON, the video time, the request and the parts, pictures and sounds lists, and
 * returns the engine's nullable String result.
 */
package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/**
 * One-shot effect: runs the "editApply" rule with the current graphic encoded as JSON.
 */
internal class EditOneAppliedRule(
    private val api: GraphicsApi,
    private val instance: GraphicsInstance,
    private val current: GraphicsInstance,
    private val editJson: String,
    private val videoMs: Double,
    private val request: String,
    private val partsJson: String,
    private val picturesJson: String,
    private val soundsJson: String
) {
    /**
     * Arguments go positionally, so their order here decides what the rule receives; the current
     * graphic is encoded on each invoke, not when the object is built.
     */
    suspend operator fun invoke(): String? = api.ge.engine.rules(
        "editApply", instance.templateId, GraphicJson.encode(current), editJson,
        videoMs, request, partsJson, picturesJson, soundsJson,
    )
}
