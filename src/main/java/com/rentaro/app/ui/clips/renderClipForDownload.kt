package com.rentaro.app.ui.clips

import androidx.compose.runtime.MutableState

import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob

// Render a clip for download and show the problem it reports, if any, as the card's error.
suspend fun renderClipForDownload(
    onRender: suspend (ClipJob, ClipItem) -> String?,
    job: ClipJob,
    clip: ClipItem,
    err: MutableState<String>,
    asking: MutableState<Boolean>,
) {
    val problem = onRender(job, clip)
    // A null result means the render succeeded, so any earlier error is cleared to an empty
    // string.
    err.value = problem ?: ""
    // This runs after the render returns, with or without a problem.
    asking.value = false
}
