package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

/** Runs the gaps demo, then shows the cutout wait if the demo asked for it. */
internal suspend fun runCutoutDemo(
    controller: EditorController,
    cutoutWait: MutableState<CutoutWait.Kind?>,
) {
    GapsDemo.run(controller)
    if (GapsDemo.forceWait) {
        // Cleared before the wait is shown, so each request shows the wait once.
        GapsDemo.forceWait = false
        cutoutWait.value = CutoutWait.Kind.CUTOUT
    }
}
