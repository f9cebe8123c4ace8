/*
 * Returns a deferred startExport call; nothing runs until the returned lambda is invoked.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

private fun exportStartActionB(
    ctl: EditorController,
    exportStarter: ((() -> Boolean) -> Unit),
    cutoutWait: MutableState<CutoutWait.Kind?>,
) = { startExport(ctl, exportStarter, cutoutWait) }
