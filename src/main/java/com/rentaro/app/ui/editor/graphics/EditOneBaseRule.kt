package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/**
 * One-shot effect: runs the "swapBase" rule with the next graphic encoded as JSON.
 */
internal class EditOneBaseRule(
    private val api: GraphicsApi,
    private val swap: String,
    private val next: GraphicsInstance
) {
    /**
     * Only the swap id and the encoded next graphic reach the rule; the result stays a raw string.
     */
    suspend operator fun invoke(): String? =
        api.ge.engine.rules("swapBase", swap, GraphicJson.encode(next))
}
