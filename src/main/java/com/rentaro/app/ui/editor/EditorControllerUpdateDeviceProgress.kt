package com.rentaro.app.ui.editor

/** Update the on-device cutout progress, only while the controller is still
 *  in the `Making` state. */
internal fun EditorController.updateDeviceProgress(f: Float) {
    // A late device update must not turn any other state back into Making.
    if (cutout is EditorController.Cutout.Making) {
        cutout = EditorController.Cutout.Making(
            progress = f.coerceIn(0f, 1f),
            label = "Finding you on this device",
            where = "device",
            etaS = null,
        )
    }
}
