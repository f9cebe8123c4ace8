/*
 * Grabs one still frame from the project's source video as a Compose bitmap, or null if any step
 * throws.
 */
package com.rentaro.app.ui.prepare

import android.media.MediaMetadataRetriever
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rentaro.core.model.Project

internal fun loadPreviewFrame(project: Project): ImageBitmap? = runCatching {
    MediaMetadataRetriever().run {
        try {
            setDataSource(project.sourcePath)
            // The time is in microseconds, so 500_000 is half a second, and the nearest sync frame
            // is taken.
            getFrameAtTime(500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?.scaled()?.asImageBitmap()
        } finally {
            release()
        }
    }
}.getOrNull()
