package com.rentaro.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.core.model.Project
import java.io.File

/**
 * Creates a project from the demo video in [demoDir] (named by the "demoVideo"
 * extra) and stores it in [current]; stores null if that fails.
 */
internal suspend fun loadDemoProject(
    current: MutableState<Project?>,
    activity: MainActivity,
    demoDir: File,
) {
    // Any exception, such as a missing file or a failing create, leaves current as null rather
    // than propagating.
    current.value = runCatching {
        // With no extra, reel25.mp4 is used.
        val name = activity.intent.getStringExtra("demoVideo") ?: "reel25.mp4"
        val uri = Uri.fromFile(File(demoDir, name))
        activity.graph.projects.create(uri)
    }.getOrNull()
}
