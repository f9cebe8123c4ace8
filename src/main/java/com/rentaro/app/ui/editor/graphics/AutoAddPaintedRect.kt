package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/** `paintedRect` — the look's painted footprint, via the graphics engine. */
internal suspend fun autoAddPaintedRect(
    api: GraphicsApi,
    o: GraphicsInstance,
    oa: Float,
    frame: Float,
): String? =
    api.ge.engine.rules("paintedRect", o.templateId, api.boxJson(o.box), oa, frame)
