package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/** The parts of [g] as described by the graphics engine. */
internal class EditPartsJson(private val api: GraphicsApi, private val g: GraphicsInstance) {
    /**
     * Each call asks the engine again; nothing is cached here.
     */
    suspend operator fun invoke(): String = api.ge.describeParts(g)
}
