package com.rentaro.app.ui.editor.graphics

import androidx.compose.ui.geometry.Offset
import com.rentaro.core.model.GraphicsInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The part of [g0] under [p], or null. Part picking runs on
 * [Dispatchers.Default], off the main thread.
 */
internal suspend fun pickPartKey(
    ge: GraphicsEditor,
    g0: GraphicsInstance,
    p: Offset,
): String? =
    withContext(Dispatchers.Default) { ge.pickPart(g0, p.x, p.y) }
