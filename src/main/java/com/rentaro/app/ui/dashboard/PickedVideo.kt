package com.rentaro.app.ui.dashboard

import android.util.Log
import com.rentaro.app.data.projects.ProjectStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-lifetime dashboard state that has no reason to die with the Activity.
 */
object PickedVideo {
    /**
     * All dashboard logging goes through this one tag at info level.
     */
    fun log(s: String) = Log.i("AppDash", s)

    /**
     * The picked video staged by the dashboard. Kept only for the lifetime of the process.
     */
    @Volatile var staged: ProjectStore.Staged? = null

    /** Set when the picked video has to be picked again. */
    @Volatile var pickAgain: String? = null

    /**
     * Volatile, like the other fields, so a write on one thread is seen by reads on any other
     * without locking.
     */
    @Volatile var dryGenerate = false

    /**
     * Keys of video files seen unreadable.
     */
    val unreadable: MutableSet<String> = ConcurrentHashMap.newKeySet()
    const val PICK_ID = "picked-video"
}
