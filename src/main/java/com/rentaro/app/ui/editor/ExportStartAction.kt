/*
 * Builds a no-argument callback that calls startExport with the captured controller, starter and
 * cutout wait state each time it runs.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

fun exportStartAction(
    controller: EditorController,
    exportStarter: (() -> Boolean) -> Unit,
    cutoutWait: MutableState<CutoutWait.Kind?>,
): () -> Unit = { startExport(controller, exportStarter, cutoutWait) }
