package com.rentaro.app.ui.editor.graphics

/** `popSpot` — a placement rule for an accent via the graphics engine. */
internal suspend fun autoAddPopSpot(
    api: GraphicsApi,
    ac: TalkDesigner.Accent,
    shape: Float,
    frame: Float,
    opts: String,
): String? =
    api.ge.engine.rules("popSpot", ac.id, shape, frame, opts)
