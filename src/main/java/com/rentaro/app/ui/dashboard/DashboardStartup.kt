package com.rentaro.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.app.transcribe.TranscribeCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * What opening the dashboard does: sweeps leftover picks and stand-ins, lets go of unreadable videos' projects,
 * and refreshes projects, profile, region, credits and onboarding.
 */
internal suspend fun CoroutineScope.runDashboardStartup(
    graph: AppGraph,
    heldState: MutableState<Held?>
) {
    heldState.value?.staged?.let { PickedVideo.log("dashboard: the picked video is still held: ${it.shownName}") }
    // Sweeps in the background so the refreshes below aren't held up.
    launch {
        val swept = graph.projects.discardLeftovers()
        if (swept > 0) {
            PickedVideo.log("dashboard: removed $swept leftover picks")
        }
    }
    // Stand-ins left behind by unreadable videos of an earlier run.
    val standIns = graph.projects.discardStandIns()
    if (standIns > 0) {
        PickedVideo.log("dashboard: removed $standIns stand-ins of unreadable videos from an earlier run")
    }
    // Wait a moment, then delete the projects of this run's unreadable videos.
    if (PickedVideo.unreadable.isNotEmpty()) {
        launch {
            delay(1_500)
            // Iterates a copy, since each title is removed from the set inside the loop.
            for (title in PickedVideo.unreadable.toList()) {
                graph.projects.delete(title)
                TranscribeCenter.consume(title)
                PickedVideo.unreadable.remove(title)
                PickedVideo.log("dashboard: let go of the unreadable video's project $title")
            }
        }
    }
    graph.projects.refresh()
    // Profile and region load alongside the credit refresh and onboarding flush.
    launch { graph.auth.loadProfile() }
    launch { graph.payments.loadRegion() }
    graph.credits.refresh()
    graph.onboarding.flush()
}
