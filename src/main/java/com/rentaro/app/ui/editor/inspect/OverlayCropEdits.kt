package com.rentaro.app.ui.editor.inspect

import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.Overlay

/** Slider handlers for the four crop edges: each keys the new value, then patches the overlay. */
private fun cropLeftChanged(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    // The same key goes to both change and patch and must name the copied field. The callback's
    // crop, not the raw value, is what gets copied onto the overlay.
    keyer.change("cropL", value) { crop: Float ->
        patchOverlay(editor, overlay, "cropL") { it.copy(cropL = crop) }
    }
}

private fun cropRightChanged(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("cropR", value) { crop: Float ->
        patchOverlay(editor, overlay, "cropR") { it.copy(cropR = crop) }
    }
}

private fun cropTopChanged(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("cropT", value) { crop: Float ->
        patchOverlay(editor, overlay, "cropT") { it.copy(cropT = crop) }
    }
}

private fun cropBottomChanged(keyer: Keyer, editor: TrackEditor, overlay: Overlay, value: Float) {
    keyer.change("cropB", value) { crop: Float ->
        patchOverlay(editor, overlay, "cropB") { it.copy(cropB = crop) }
    }
}
