package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/** The added instance's template meta, or `null` when it carries no template. */
internal suspend fun applyAddedMeta(api: GraphicsApi, tid: String?): TemplateMeta? =
    if (tid == null || tid.isEmpty()) null else api.ge.engine.load(tid)
