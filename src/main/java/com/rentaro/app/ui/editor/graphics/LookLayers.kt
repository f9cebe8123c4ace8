package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.GraphicsLayer

import kotlinx.coroutines.CoroutineScope

/** Resolved look params → plain GraphicsLayer values, keyed by param name. */
internal fun lookLayers(
    ge: GraphicsEditor,
    id: String,
    palette: String,
): suspend CoroutineScope.() -> Map<String, Any?> = {
    ge.lookParams(id, palette).mapValues { GraphicsLayer.plain(it.value) }
}
