package com.rentaro.app.ui.editor.graphics

import kotlinx.serialization.json.JsonPrimitive

/** Look parameters for a library template, with the editor's palette applied. */
internal class LibraryLook(
    private val editor: GraphicsEditor,
    private val templateId: String,
) {
    /**
     * Reads the palette on every call, so later palette changes reach the look.
     */
    suspend operator fun invoke(): Map<String, JsonPrimitive> =
        editor.lookParams(templateId, editor.paletteJson())
}
