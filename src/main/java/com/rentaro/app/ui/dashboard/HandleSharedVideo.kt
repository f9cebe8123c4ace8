package com.rentaro.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.app.data.projects.ProjectStore
import com.rentaro.core.model.Project

/**
 * A video shared in from another app, already staged on the device.
 *
 * No project is created here: the staged video becomes the one being held and
 * goes straight to the prepare flow for the user to confirm, like a picked video.
 */
internal suspend fun handleSharedVideo(
    shared: ProjectStore.Staged?,
    graph: AppGraph,
    onSharedTaken: () -> Unit,
    dest: MutableState<Dest>,
    heldState: MutableState<Held?>,
    uploadError: MutableState<String?>,
    prepareFor: MutableState<Project?>,
) {
    // A null share returns at once, so nothing changes and onSharedTaken is not called.
    val staged = shared ?: return
    dest.value = Dest.PROJECTS
    // If the shared file is in the same directory as the one already held, keep
    // that as-is. Otherwise the held one is replaced: delete its project and
    // discard its staged file.
    val previous = heldState.value
    // With nothing held, previous is null and the condition is true, but both lets below then do
    // nothing.
    if (previous?.staged?.dir != staged.dir) {
        previous?.project?.let { graph.projects.delete(it.id) }
        previous?.staged?.let { graph.projects.discard(it) }
    }
    PickedVideo.staged = staged
    // The held entry carries no project, only the staged file and its size.
    heldState.value = Held(null, staged.sizeBytes, staged)
    uploadError.value = null
    // Straight to the prepare-flight confirm flow; no project is created here.
    prepareFor.value = Project(
        "picked-video",
        staged.name,
        0L,
        0L,
        staged.file.absolutePath,
        0L,
        0,
        0,
    )
    PickedVideo.log("shared: ${staged.shownName} held (${staged.sizeBytes} bytes), no project; projects listed: ${graph.projects.projects.value.size}")
    // Called only after the held state and prepare target are set.
    onSharedTaken()
}
