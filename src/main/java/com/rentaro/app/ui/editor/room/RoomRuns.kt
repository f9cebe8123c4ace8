package com.rentaro.app.ui.editor.room

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Project
import com.rentaro.core.model.RoomFollow
import com.rentaro.core.room.RoomInput
import com.rentaro.core.room.RoomMeasure
import com.rentaro.render.captions.looks.LookPanels
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The measure-and-carry lifecycle of the room, with its cancellable jobs and
 * its per-project memory kept per editor controller.
 */
object RoomRuns {

    /** All the mutable state of one editor controller. */
    class Run {
        /** Measure progress 0..1 while running, null when idle. */
        var measuring by mutableStateOf<Double?>(null)

        /** True while a surface carry runs. */
        var carrying by mutableStateOf(false)

        val solve = RoomSolve.State()

        internal var scope: CoroutineScope? = null
        internal var job: Job? = null
        internal var carryJob: Job? = null

        /** Measurements already done, by project key, so returning to a
         *  project reapplies instead of re-measuring. */
        internal val made = HashMap<String, RoomFollow>()
    }

    /**
     * Weak keys let a Run be collected with its controller. Access is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private val runs = WeakHashMap<EditorController, Run>()

    fun of(ctl: EditorController): Run = synchronized(runs) {
        runs.getOrPut(ctl) { Run() }
    }

    fun keyOf(p: Project): String =
        RoomMeasure.keyOf(p.id, p.width, p.height, p.durationMs)

    /** True when a camera look is used by the project, on the clip's style or
     *  on a per-line override. */
    fun inUse(p: Project): Boolean =
        LookPanels.camera(p.style.templateId) ||
            p.style.lines.values.any { val id = it.styleId; id != null && LookPanels.camera(id) }

    /** The matte's mask file, when it exists on disk. */
    private fun maskFile(ctl: EditorController): File? =
        ctl.project.matte?.packFile?.let { File(it) }?.takeIf { it.exists() }

    /** The lifecycle driver: auto-follow, measure on first need and cache
     *  reapply. Runs inside the caller's scope, so the measurement is
     *  cancelled with it. Never measures while an export renders. */
    suspend fun watch(ctl: EditorController) = coroutineScope {
        val run = of(ctl)
        // measure and markSurface launch their jobs here. Before watch starts they launch nothing,
        // and the jobs are cancelled when it ends.
        run.scope = this
        val exporting = ExportCenter.state
            .map { it is ExportCenter.State.Running }
            .distinctUntilChanged()
        val triggers = combine(
            snapshotFlow {
                Triple(
                    inUse(ctl.project) && !ctl.project.room.off,
                    ctl.cutout is EditorController.Cutout.Ready,
                    ctl.project.room.follow?.key to keyOf(ctl.project),
                )
            },
            exporting,
        ) { t, e -> t to e }
        triggers.collect { (trigger, running) ->
            val (needs, cutout, keys) = trigger
            val (followKey, key) = keys
            // While an export runs, nothing new is started, and a running measure is cancelled.
            if (running) {
                // An export is rendering: stop the measure.
                run.job?.takeIf { it.isActive }?.let {
                    it.cancel()
                    run.job = null
                    run.measuring = null
                    RoomDemo.trace("measure stopped for the export")
                }
                return@collect
            }
            if (!needs) return@collect // room off or no camera look in use
            // The attached follow already belongs to this project, so only the automatic solve may
            // act.
            if (followKey == key) {
                RoomSolve.maybeAuto(ctl)
                return@collect
            }
            // Cached measurement first, else measure once the cutout is ready.
            val cached = run.made[key]
            if (cached != null) {
                ctl.replaceQuietly(
                    ctl.project.copy(room = ctl.project.room.copy(follow = cached)))
            } else if (cutout && run.job == null) {
                measure(ctl)
            }
        }
    }

    /** Measures this project's camera motion on a background thread. At most
     *  one measure per editor runs at a time; progress is published through
     *  [Run.measuring]. */
    fun measure(ctl: EditorController) {
        val run = of(ctl)
        val scope = run.scope ?: return
        if (run.job?.isActive == true) return
        // Project, key and mask are captured here, so the background work measures the project as
        // it was at launch.
        val project = ctl.project
        val key = keyOf(project)
        val mask = maskFile(ctl)
        run.measuring = 0.0
        run.job = scope.launch {
            val result = try {
                withContext(Dispatchers.Default) {
                    var lastReport = 0L
                    fun shown(d: Double) {
                        val now = System.currentTimeMillis()
                        // Progress is published at most every 120 ms to limit recompositions, but
                        // the final 1.0 always passes.
                        if (now - lastReport > 120L || d >= 1.0) {
                            lastReport = now
                            run.measuring = d
                        }
                    }
                    // Frame decoding fills the first half of the bar and measuring the second.
                    // Decode progress 0.4 shows 0.2; measure progress 0.4 shows 0.7.
                    RoomFramesOnPhone(project.sourcePath, project.durationMs,
                        mask,
                        onProgress = { d -> shown(d * 0.5) },
                        isCancelled = { !isActive }).use { frames ->
                        RoomMeasure.follow(key, frames,
                            { d -> shown(0.5 + d * 0.5) }, { !isActive })
                    }
                }
            } catch (e: Exception) {
                Log.w("ExampleRoom", "measure failed", e); null
            } finally {
                // Runs on success, failure and cancellation alike, so a stopped measure never
                // leaves job set. Otherwise watch would never start another. A measure launched
                // after this one was cancelled keeps its own job and progress.
                if (run.job == null || run.job === coroutineContext[Job]) { run.measuring = null; run.job = null }
            }
            RoomDemo.note("measured $key: ${result?.state} ${result?.seconds}s " +
                "rows=${result?.rows?.size} why=${result?.why}")
            if (result == null) return@launch
            run.made[key] = result
            // Attach to the project only if it hasn't changed under us, and
            // never touch the history: a measurement is derived data.
            if (keyOf(ctl.project) == key) {
                ctl.replaceQuietly(
                    ctl.project.copy(room = ctl.project.room.copy(follow = result)))
            }
        }
    }

    /** Discard this project's measurement and compute it again once the
     *  cutout is ready. Clearing follow happens at once. */
    fun again(ctl: EditorController) {
        val run = of(ctl)
        run.made.remove(keyOf(ctl.project))
        // Cancelled before follow is cleared so a measure in flight cannot attach the old result
        // afterwards.
        run.job?.cancel(); run.job = null
        ctl.replaceQuietly(
            ctl.project.copy(room = ctl.project.room.copy(follow = null)))
        if (ctl.cutout is EditorController.Cutout.Ready) measure(ctl)
    }

    /** Turns following the camera on or off. */
    fun followOn(ctl: EditorController, on: Boolean) =
        ctl.edit { it.copy(room = it.room.copy(off = !on)) }

    /**
     * Bind a surface to the four corners dropped at time [t]. Returns a
     * message when nothing can carry it, null otherwise. After a carry by
     * the camera's measured movement, a texture carry refines the surface in
     * the background.
     */
    fun markSurface(ctl: EditorController, t: Double, corners: List<Double>): String? {
        if (!RoomMeasure.validQuad(corners)) {
            return "Those corners do not make a flat shape: drag them onto the four corners of the surface, in order."
        }
        val project = ctl.project
        val key = keyOf(project)
        // Preferred: carry by the 3D solve.
        RoomInput.carryBySolve(project.room, key, t, corners)?.let {
            // A carry by the solve supersedes any running texture carry. That carry would
            // otherwise pass the staleness check, since it was started for the same t and corners,
            // and overwrite this surface.
            of(ctl).carryJob?.cancel()
            ctl.edit { h -> h.copy(room = h.room.copy(surface = it)) }
            RoomDemo.note("surface carried by the 3D track: ${it.samples.size} samples")
            return null
        }
        // Fallback: carry by the measured camera movement.
        val aspect = if (project.width > 0) project.height.toDouble() / project.width else 16.0 / 9.0
        val immediate = RoomMeasure.carryByFollow(
            key, t, corners, aspect, project.room.follow,
        ) ?: return "Nothing can carry the surface yet: wait until the camera\u2019s movement is measured, or track the camera in 3D."
        ctl.edit { h -> h.copy(room = h.room.copy(surface = immediate)) }
        // Refine with the texture carry; it replaces the surface only if the
        // request is unchanged when it lands.
        val run = of(ctl)
        val scope = run.scope ?: return null
        run.carryJob?.cancel()
        // Read on the caller's thread, from the project as it is now.
        val mask = maskFile(ctl) // before the thread
        val follow = project.room.follow
        run.carrying = true
        run.carryJob = scope.launch {
            val refined = try {
                withContext(Dispatchers.Default) {
                    RoomFramesOnPhone(project.sourcePath, project.durationMs,
                        mask,
                        isCancelled = { !isActive }).use { frames ->
                        RoomMeasure.carry(key, frames, t, corners, follow) { !isActive }
                    }
                }
            } catch (e: Exception) {
                Log.w("ExampleRoom", "carry failed", e); null
            } finally { if (run.carryJob === coroutineContext[Job]) run.carrying = false }
            // Verify the request is still THE request: if the corners moved
            // on meanwhile, this texture solve is stale and must not land.
            val stillThis = ctl.project.room.surface?.let {
                // The texture solve lands only if the current surface still has the same time and
                // corners; a later mark or a clear makes it stale. The current surface's via is
                // kept, so the refined samples replace only the geometry.
                it.t == t && it.corners == corners
            } ?: false
            if (refined != null && stillThis) {
                RoomDemo.note("surface carried by its texture: ${refined.samples.size} samples")
                ctl.replaceQuietly(ctl.project.copy(
                    room = ctl.project.room.copy(
                        surface = refined.copy(via = ctl.project.room.surface!!.via))))
            }
        }
        return null
    }

    fun clearSurface(ctl: EditorController) {
        of(ctl).carryJob?.cancel() // a carry for an absent plane must not land
        ctl.edit { it.copy(room = it.room.copy(surface = null)) }
    }

    /**
     * The reference frame for surface marking, with its time and the aspect
     * of the decoded frame itself.
     */
    class Grab(val bitmap: Bitmap, val t: Double, val aspect: Float)

    /** A still at the playhead, decoded on the IO pool; null when nothing
     *  decodes at this point. */
    suspend fun grabFrame(ctl: EditorController): Grab? {
        val project = ctl.project
        /**
         * Clamped to 0..(duration − 0.05 s) so the still falls inside the clip. For a 10000 ms
         * clip, a playhead at 12 s grabs at 9.95 s. Clips shorter than 50 ms grab at 0.
         */
        val t = (ctl.track.srcMs() / 1000.0).coerceIn(0.0, maxOf(0.0, project.durationMs / 1000.0 - 0.05))
        val bitmap = withContext(Dispatchers.IO) {
            RoomFramesOnPhone.still(project.sourcePath, t)
        } ?: return null
        /**
         * Width over height of the decoded bitmap, e.g. 1080×1920 gives 0.5625. This is the
         * inverse of the ratio passed to carryByFollow.
         */
        return Grab(bitmap, t, bitmap.width.toFloat() / bitmap.height)
    }
}
