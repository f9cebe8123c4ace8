package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.TemplateMeta

/** Loads the template meta of the given instance. */
internal suspend fun autoAddLoadMeta(api: GraphicsApi, o: GraphicsInstance): TemplateMeta? =
    api.ge.engine.load(o.templateId)
