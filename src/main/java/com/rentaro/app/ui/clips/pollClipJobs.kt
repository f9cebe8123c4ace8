/*
 * Keeps the clip-job state current by calling loadClips with the caller's state holders every four
 * seconds; the first load comes four seconds after launch.
 */
package com.rentaro.app.ui.clips

import androidx.compose.runtime.MutableState

import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.core.clips.ClipJob

import kotlinx.coroutines.delay

// Refresh the jobs every 4 s while the page is open.
internal suspend fun pollClipJobs(clips: ClipsStore, jobs: MutableState<List<ClipJob>?>, balance: MutableState<Double>, loadError: MutableState<String?>, misses: MutableState<Int>, linksOn: MutableState<Boolean?>, unavailable: MutableState<Boolean>, signedOut: MutableState<Boolean>) {
    // The loop ends only when the calling coroutine is cancelled, which delay responds to.
    while (true) {
        delay(4000L)
        loadClips(clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
    }
}
