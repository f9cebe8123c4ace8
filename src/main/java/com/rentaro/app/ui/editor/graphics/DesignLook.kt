package com.rentaro.app.ui.editor.graphics

import kotlinx.serialization.json.JsonPrimitive

/** Look parameters for a saved design, with the editor's palette applied. */
internal class DesignLook(
    private val editor: GraphicsEditor,
    private val design: TalkDesigner.Design,
) {
    /**
     * Reads the palette on every call, so later palette changes reach the look.
     */
    suspend operator fun invoke(): Map<String, JsonPrimitive> =
        editor.lookParams(design.id, editor.paletteJson())
}
