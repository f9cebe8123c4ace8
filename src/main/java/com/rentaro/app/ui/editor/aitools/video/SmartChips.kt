package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.runtime.Composable
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.SmartChips
import com.rentaro.core.model.MainClip

/**
 * Video smart chips; chips that are on for the clip come from [VideoCards.smartOn].
 */
@Composable
fun VideoSmartChips(ctl: EditorController, c: MainClip, labels: List<String>, onTap: (String) -> Unit) {
    // Recomputed from the clip on every composition, so the enabled chips follow the clip's
    // current state.
    val enabled = VideoCards.smartOn(c)
    // The "Retouch" match below is exact and case-sensitive.
    SmartChips(labels, enabled) { label ->
        // "Retouch" opens the clip's retouch tab; other labels go to onTap.
        if (label == "Retouch") ctl.track.clipTab = "retouch" else onTap(label)
    }
}
