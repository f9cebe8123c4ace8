package com.rentaro.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.rentaro.app.ui.editorscreens.TourDemo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * When the tour demo flag asks for a replay, show the Help popup
 * briefly, then replay the tour.
 */
suspend fun replayTourAfterHelp(
    help: MutableState<Boolean>,
    scope: CoroutineScope,
    tourTop: MutableState<Int>,
    tour: MutableState<Boolean>,
) {
    when (TourDemo.take()) {
        "replay" -> {
            // Help shows for two seconds and hides before the tour replays, so the two overlays
            // never overlap.
            delay(3_000)
            help.value = true
            delay(2_000)
            help.value = false
            replayTour(scope, tourTop, tour)
        }
    }
}
