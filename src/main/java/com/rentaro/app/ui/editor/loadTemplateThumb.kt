package com.rentaro.app.ui.editor

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.rentaro.render.captions.TemplateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTemplateThumb(
    thumbs: SnapshotStateMap<String, ImageBitmap>,
    t: TemplateInfo,
    context: Context,
) {
    // Each thumbnail loads once per template id; cached entries return without work.
    if (thumbs.containsKey(t.id)) return
    // Rendering runs on the Default dispatcher, off the calling thread.
    thumbs[t.id] = withContext(Dispatchers.Default) { templateThumb(context, t.id) }
}
