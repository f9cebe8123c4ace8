package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/** Example names for the instance's template. */
internal fun loadExamples(api: GraphicsApi, g: GraphicsInstance): List<String> =
    api.examples(g.templateId)
