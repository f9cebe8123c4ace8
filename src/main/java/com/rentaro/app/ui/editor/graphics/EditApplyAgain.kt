package com.rentaro.app.ui.editor.graphics

/** Runs the engine's editApplyAgain rule for the swapped-to template. */
internal class EditApplyAgain(
    private val api: GraphicsApi,
    private val swap: String, private val base: String, private val e2: String,
    private val videoMs: Double, private val picturesJson: String,
) {
    /**
     * The rule takes its arguments by position, so keep swap, base, e2, videoMs and picturesJson
     * in this order.
     */
    suspend operator fun invoke(): String? =
        api.ge.engine.rules("editApplyAgain", swap, base, e2, videoMs, picturesJson)
}
