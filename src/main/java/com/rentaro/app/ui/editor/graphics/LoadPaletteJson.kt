package com.rentaro.app.ui.editor.graphics

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that reads the editor's palette JSON. */
internal fun loadPaletteJson(ge: GraphicsEditor): suspend CoroutineScope.() -> String? = {
    ge.paletteJson()
}
