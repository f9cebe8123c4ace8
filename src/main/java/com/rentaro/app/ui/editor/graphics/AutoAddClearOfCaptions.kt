package com.rentaro.app.ui.editor.graphics

/** `clearOfCaptions` — a caption-aware placement rule via the graphics engine. */
internal suspend fun autoAddClearOfCaptions(
    api: GraphicsApi,
    bj: String,
    shape: Float,
    frame: Float,
    band: Pair<Float, Float>,
): String? =
    api.ge.engine.rules("clearOfCaptions", bj, shape, frame, band.first, band.second, 0.75)
