package com.rentaro.app.ui.editor

import com.rentaro.app.ui.editor.exportflow.ExportCalm
import com.rentaro.app.ui.editor.preview.EditPlayer

// Rest the preview only while exporting and ExportCalm.restPreview holds;
// otherwise wake it with the default arguments.
internal suspend fun applyPreviewRest(
    exporting: Boolean,
    edit: EditPlayer,
) {
    // ExportCalm.restPreview is read on each call, so changing it later does not affect a preview
    // already rested or woken.
    if (exporting && ExportCalm.restPreview) edit.rest() else edit.wake()
}
