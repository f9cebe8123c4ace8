package com.rentaro.app.ui.editor.graphics

/**
 * One-shot effect: runs the "graphicName" rule for the swap id.
 */
internal class EditOneGraphicNameRule(private val api: GraphicsApi, private val swap: String) {
    /**
     * The swap id is the rule's only argument and passes through unchanged.
     */
    suspend operator fun invoke(): String? = api.ge.engine.rules("graphicName", swap)
}
