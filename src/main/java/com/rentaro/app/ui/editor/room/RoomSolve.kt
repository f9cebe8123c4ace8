package com.rentaro.app.ui.editor.room

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.room.RoomInput
import kotlin.math.min

/**
 * Stand-in for the 3D camera track, which runs on a remote solving service this build has no
 * address for: it reports the track as unavailable, so the room keeps following the camera's
 * measured movement. A track already stored in a project is still used and can be removed.
 */
object RoomSolve {
    const val UNAVAILABLE = "Tracking the camera in 3D is not available in this build."

    /** The live status of one editor's 3D track. */
    class State {
        var state by mutableStateOf<String?>(null)
        var auto by mutableStateOf(false)
        var progress by mutableStateOf(0.0)
        var error by mutableStateOf<String?>(null)
        var unavailable by mutableStateOf<String?>(null)
        val busy: Boolean get() = state == "sending" || state == "queued" || state == "reading" || state == "running"
    }

    /** Seconds of the video a track covers (the first 30 s), 0 when it is too short (under 2 s). */
    fun spanS(durationS: Double): Int = if (durationS < 2.0) 0 else min(durationS, 30.0).toInt()

    /** Refreshes whether a track can be asked for. */
    fun check(ctl: EditorController) { RoomRuns.of(ctl).solve.unavailable = UNAVAILABLE }

    fun start(ctl: EditorController) {
        val s = RoomRuns.of(ctl).solve
        s.auto = false; s.progress = 0.0
        s.state = "failed"; s.error = UNAVAILABLE; s.unavailable = UNAVAILABLE
    }

    fun stop(ctl: EditorController) { RoomRuns.of(ctl).solve.state = null }

    /** Removes the stored track from the project. */
    fun clear(ctl: EditorController) {
        RoomRuns.of(ctl).solve.state = null
        ctl.edit { it.copy(room = it.room.copy(solve = null)) }
    }

    /** An automatic track is due when the camera look is in use and none was asked for this key. */
    fun maybeAuto(ctl: EditorController) {
        val p = ctl.project
        val key = RoomRuns.keyOf(p)
        if (RoomInput.autoSolveDue(p.room, key, RoomRuns.inUse(p), spanS(p.durationMs / 1000.0))) check(ctl)
    }
}
