package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.TemplateMeta

/** The meta of [g]'s template, loaded by the engine. */
internal class FillMeta(private val api: GraphicsApi, private val g: GraphicsInstance) {
    /**
     * Each call loads again; the meta is not kept here.
     */
    suspend operator fun invoke(): TemplateMeta? = api.ge.engine.load(g.templateId)
}
