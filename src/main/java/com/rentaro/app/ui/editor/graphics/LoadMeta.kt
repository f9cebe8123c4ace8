package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.TemplateMeta

/** Load the instance's template meta. */
internal fun loadMeta(ge: GraphicsEditor, g: GraphicsInstance): TemplateMeta? =
    ge.engine.load(g.templateId)
