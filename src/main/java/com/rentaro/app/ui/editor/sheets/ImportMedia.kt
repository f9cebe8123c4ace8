package com.rentaro.app.ui.editor.sheets

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.MediaLibrary
import com.rentaro.app.ui.editor.TrackEditor

/** Imports up to 40 picked URIs into the MediaLibrary and adds each imported
 *  asset to the track; URIs that fail to import are skipped. */
internal suspend fun importMedia(
    uris: List<Uri>,
    tr: TrackEditor,
    context: Context,
    ctl: EditorController,
    importing: MutableState<Boolean>,
) {
    var added = 0
    // URIs are imported one at a time, in the order they were picked.
    for (uri in uris.take(40)) {
        // Any exception from import becomes null, so a bad URI skips only itself.
        val asset = runCatching {
            MediaLibrary.import(context, uri, ctl.project.sourcePath)
        }.getOrNull()
        if (asset != null) {
            tr.addMedia(asset)
            added++
        }
    }
    // Reset only after every URI has been tried.
    importing.value = false
}
