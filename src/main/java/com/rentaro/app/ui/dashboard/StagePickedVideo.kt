package com.rentaro.app.ui.dashboard

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.model.Project

/**
 * Stage the video the user just picked. If a different clip was already
 * held, its card project is deleted and its staging copy discarded, so
 * only the newest clip is held. The staged clip is then held with its
 * byte size and "Prepare" is opened for it.
 */
internal suspend fun stagePickedVideo(
    graph: AppGraph,
    uri: Uri,
    held: MutableState<Held?>,
    prepareFor: MutableState<Project?>,
    uploadError: MutableState<String?>,
    reading: MutableState<Boolean>,
) {
    // Order matters here: the old clip is removed before staging, so if staging fails the old clip
    // is already gone and nothing is held.
    try {
        // A new clip replaces whatever was held: remove the leftover card
        // project and discard its staged copy.
        held.value?.project?.let { graph.projects.delete(it.id) }
        held.value?.staged?.let { graph.projects.discard(it) }
        val staged = graph.projects.stage(uri)
        // The staged copy is also kept on PickedVideo so the commit step can reach it.
        PickedVideo.staged = staged
        held.value = Held(project = null, sizeBytes = staged.sizeBytes, staged = staged)
        // A placeholder project with zero counts that only carries the staged file's path into
        // Prepare.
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
        PickedVideo.log(
            "clips: caption the whole video instead: " +
                "${staged.shownName} held, Prepare open",
        )
    } catch (e: Exception) {
        // A failure leaves nothing held or staged, so no stale clip survives.
        held.value = null
        PickedVideo.staged = null
        uploadError.value = uploadErrorText(e)
    } finally {
        // Cleared on success and failure alike.
        reading.value = false
    }
}
