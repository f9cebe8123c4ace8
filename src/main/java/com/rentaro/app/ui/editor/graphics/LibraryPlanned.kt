package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.TemplateMeta
import kotlinx.serialization.json.JsonPrimitive

/** Plans a graphics instance from the template with its look and words, at the given timing when one is set. */
internal class LibraryPlanned(
    private val timing: Pair<Long, Long>?,
    private val editor: GraphicsEditor,
    private val meta: TemplateMeta,
    private val look: Map<String, JsonPrimitive>,
    private val words: Map<String, JsonPrimitive>,
) {
    /**
     * On shared keys, words override look, since map + keeps the right-hand entry. A null timing
     * calls plan without timing values.
     */
    suspend operator fun invoke(): GraphicsInstance =
        if (timing != null) editor.plan(meta, look + words, timing.first, timing.second)
        else editor.plan(meta, look + words)
}
