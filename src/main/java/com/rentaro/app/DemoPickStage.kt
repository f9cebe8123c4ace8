package com.rentaro.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.app.ui.dashboard.PickedVideo
import java.io.File

/**
 * The debug "picked" hook: unless a video is already staged, stages the demo
 * video without creating a project, then shows the picked state.
 */
internal suspend fun stageDemoVideo(
    showPicked: MutableState<Boolean>,
    activity: MainActivity,
    demoDir: File,
) {
    // An already staged video is kept, so a real pick is not replaced by the demo.
    if (PickedVideo.staged == null) {
        // Failures are swallowed, so staged stays null and nothing is logged.
        runCatching {
            val name = activity.intent.getStringExtra("demoVideo") ?: "reel25.mp4"
            PickedVideo.staged = activity.graph.projects.stage(Uri.fromFile(File(demoDir, name)))
            PickedVideo.log(
                "picked (dev hook): ${PickedVideo.staged?.shownName} held, " +
                    "no project; projects listed: ${activity.graph.projects.projects.value.size}",
            )
        }
    }
    // Set even when staging was skipped or failed.
    showPicked.value = true
}
