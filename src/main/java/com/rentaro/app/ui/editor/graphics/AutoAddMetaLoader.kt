package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/**
 * One-shot effect: loads the template meta for the accent's id.
 */
internal class AutoAddMetaLoader(private val api: GraphicsApi, private val accent: TalkDesigner.Accent) {
    /**
     * Each call asks the engine again; nothing here keeps the loaded meta.
     */
    suspend operator fun invoke(): TemplateMeta? = api.ge.engine.load(accent.id)
}
