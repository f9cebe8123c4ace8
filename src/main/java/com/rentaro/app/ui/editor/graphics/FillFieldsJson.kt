package com.rentaro.app.ui.editor.graphics

/** The fillable fields for [paramsJson], from the engine's fillableFields rule. */
internal class FillFieldsJson(private val api: GraphicsApi, private val paramsJson: String) {
    /**
     * The rule's JSON text is returned as is, and callers parse it.
     */
    suspend operator fun invoke(): String? =
        api.ge.engine.rules("fillableFields", paramsJson)
}
