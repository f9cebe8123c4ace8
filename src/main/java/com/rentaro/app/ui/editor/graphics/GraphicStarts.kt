package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.ui.editor.EditorController

/** Sets when graphic [id] starts, in edit ms; how long it lasts stays. */
fun EditorController.setStarts(id: String, startMs: Long) =
    graphics.change(id, "starts") { it.copy(startMs = startMs) }

/** Sets how long graphic [id] lasts, in ms; where it starts stays. */
fun EditorController.setLasts(id: String, durationMs: Long) =
    graphics.change(id, "lasts") { it.copy(durationMs = durationMs) }
