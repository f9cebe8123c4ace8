package com.rentaro.app.ui.editor.graphics

/** `belowFaceAt` — a below-face placement rule via the graphics engine. */
internal suspend fun autoAddBelowFace(api: GraphicsApi, bj: String, shape: Float, frame: Float): String? =
    api.ge.engine.rules("belowFaceAt", bj, shape, frame, -1.0, 0.75)
