package com.rentaro.app.ui.clips

import android.content.Context
import android.util.Log
import com.rentaro.app.AppGraph
import com.rentaro.app.data.projects.FILE_READ_MSG
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob
import com.rentaro.core.clips.ClipSnapshot
import com.rentaro.core.model.Project
import java.io.File
import java.io.IOException

/**
 * Turns a fetched clip into a local [Project] the editor can open.
 */
object ClipProjects {

    /**
     * Materialise [clip] and return its project, creating it the first time and reusing it after.
     *
     * The project id is derived from the job and clip ids. A snapshot that was opened before keeps
     * the edits made since.
     */
    suspend fun open(context: Context, graph: AppGraph, job: ClipJob, clip: ClipItem): Project {
        // The same job and clip ids always give the same id, so reopening a clip finds its earlier
        // project.
        val id = ClipSnapshot.projectId(job.id, clip.id)
        // Refreshed first so the lookup below sees the current project list.
        graph.projects.refresh()

        // Reuse only when the source file still exists and the project has a transcript.
        val existing = graph.projects.get(id)
            ?.takeIf { File(it.sourcePath).exists() && it.transcript != null }
        if (existing != null) {
            Log.i("RentaroClips", "edit ${clip.id}: opened before, its edits kept ($id)")
            return existing
        }

        val base = File(context.cacheDir, "clip-${clip.id}-base.mp4")
        graph.clips.fetch(job.id, clip, "base", base)

        // A blank title falls back to the clip id, e.g. clip 7 becomes "Clip 7".
        val title = clip.title.ifBlank { "Clip ${clip.id}" }
        // A storage failure while adopting is reported as the phone running out of room.
        val adopted = try {
            graph.projects.adopt(id, base, title)
        } catch (e: IOException) {
            // A video that cannot be read keeps its own message.
            if (e.message == FILE_READ_MSG) throw e
            throw IllegalStateException(
                "This phone is out of room for the clip. Remove an old project and try again.",
                e,
            )
        }

        // Snapshot edits are applied only when the project is first created; the early return
        // above keeps later edits from being overwritten.
        val project = ClipSnapshot.apply(
            adopted,
            clip.edit,
            clip.graphics,
            clip.language,
        )

        // The saved copy is what gets logged and returned, not the unsaved project.
        val saved = graph.projects.save(project)
        Log.i(
            "RentaroClips",
            "edit ${clip.id}: project $id template=${saved.style.templateId} " +
                "words=${saved.transcript?.words?.size} captions=${saved.captions.size} " +
                "cuts=${saved.timeline.clips.size} graphics=${saved.graphics.size} " +
                "music=${saved.timeline.musicChoice}",
        )
        return saved
    }
}
