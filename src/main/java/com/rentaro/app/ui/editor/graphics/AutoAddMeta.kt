package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/** Loads the template's meta. */
internal suspend fun autoAddMeta(api: GraphicsApi, tid: String): TemplateMeta? =
    api.ge.engine.load(tid)
