package com.rentaro.app.ui.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.app.data.projects.ProjectStore
import com.rentaro.app.transcribe.PrepareConfig
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.core.model.Project

/**
 * Commit the staged whole-video clip into a project, then start its
 * transcription with [config] and open the editor. A clip that cannot be
 * read opens the editor on its error screen instead.
 */
internal suspend fun commitPickedVideo(
    graph: AppGraph,
    staged: ProjectStore.Staged,
    context: Context,
    config: PrepareConfig,
    onOpenEditor: (Project) -> Unit,
    held: MutableState<Held?>,
    uploadError: MutableState<String?>,
) {
    // A failed commit clears the held clip and shows the error. The editor is not opened.
    val committed = try {
        graph.projects.commitForEditor(staged)
    } catch (e: Exception) {
        held.value = null
        PickedVideo.staged = null
        uploadError.value = uploadErrorText(e)
        return
    }
    val project = committed.project
    if (committed.unreadable != null) {
        // Remember the project whose video could not be read.
        PickedVideo.unreadable.add(project.id)
    }
    PickedVideo.staged = null
    held.value = null
    // Refreshed before logging, so the logged count includes the new project.
    graph.projects.refresh()
    val unreadable = committed.unreadable
    if (unreadable != null) {
        // Marks the project failed without starting transcription, so the editor shows its error
        // screen.
        TranscribeCenter.fail(project.id, unreadable)
        PickedVideo.log(
            "generate: the video cannot be read " +
                "($unreadable): the editor opens on its " +
                "error screen",
        )
        onOpenEditor(project)
        return
    }
    PickedVideo.log(
        "generate: project ${project.id} made from the picked video; " +
            "projects listed: ${graph.projects.projects.value.size}",
    )
    // In dry mode the project is still made, but transcription and the editor are both skipped.
    if (PickedVideo.dryGenerate) return
    TranscribeCenter.start(context, graph, project, config)
    onOpenEditor(project)
}
