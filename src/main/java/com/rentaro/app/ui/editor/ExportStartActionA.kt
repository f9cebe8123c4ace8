/*
 * Returns a lambda that calls startExport with ctl, exportStarter and cutoutWait when invoked.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.MutableState

private fun exportStartActionA(
    ctl: EditorController,
    exportStarter: ((() -> Boolean) -> Unit),
    cutoutWait: MutableState<CutoutWait.Kind?>,
) = { startExport(ctl, exportStarter, cutoutWait) }
