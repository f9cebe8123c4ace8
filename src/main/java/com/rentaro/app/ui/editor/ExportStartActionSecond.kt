/*
 * Builds a callback wired the same way as exportStartAction, so each call starts an export through
 * startExport with the captured arguments.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

fun exportStartActionSecond(
    controller: EditorController,
    exportStarter: (() -> Boolean) -> Unit,
    cutoutWait: MutableState<CutoutWait.Kind?>,
): () -> Unit = { startExport(controller, exportStarter, cutoutWait) }
