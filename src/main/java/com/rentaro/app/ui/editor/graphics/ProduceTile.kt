package com.rentaro.app.ui.editor.graphics

import android.graphics.RenderNode

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch one template's look on Dispatchers.IO, then resolve its tile at the given size. */
internal fun produceTile(
    ge: GraphicsEditor,
    id: String,
    extra: Map<String, Any?>,
    wPx: Int,
    hPx: Int,
    frame: Float?,
    palette: String,
): suspend ProduceStateScope<RenderNode?>.() -> Unit = {
    val look = withContext(Dispatchers.IO, lookLayers(ge, id, palette))
    value = ge.tiles.tile(id, look + extra, wPx, hPx, frame)
}
