package com.rentaro.app.ui.editor.graphics

/**
 * One-shot effect: runs the "editBody" rule for a swap, with empty parts and sounds lists.
 */
internal class EditOneSwapBodyRule(
    private val api: GraphicsApi,
    private val swap: String,
    private val base: String,
    private val again: String,
    private val spoken: String,
    private val videoMs: Double,
    private val variant: Boolean,
    private val picturesJson: String,
    private val about: String
) {
    /**
     * Same rule name as the body rule, but a different positional layout: swap, base and again
     * first, fixed empty parts and sounds, then about and true.
     */
    suspend operator fun invoke(): String? = api.ge.engine.rules(
        "editBody", swap, base, again, spoken, videoMs, variant, "[]", picturesJson,
        "[]", about, true,
    )
}
