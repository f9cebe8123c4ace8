package com.rentaro.app.ui.dashboard

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Dev hook: after a short wait, hands the demo video named by [PickedVideo.pickAgain]
 * to [takePick], as if it had been picked.
 */
internal suspend fun pickAgainHook(context: Context, scope: CoroutineScope, uploadError: MutableState<String?>, reading: MutableState<Boolean>, graph: AppGraph, held: MutableState<Held?>) {
    val mock = PickedVideo.pickAgain ?: return
    // Cleared before the wait so a repeat run does not hand the same demo video over twice.
    PickedVideo.pickAgain = null
    // Waits ten seconds before acting.
    delay(10_000)
    PickedVideo.log("pick again (dev hook): $mock")
    val uri = Uri.fromFile(File(context.getExternalFilesDir(null), "demo/$mock"))
    takePick(scope, uploadError, reading, graph, held, uri)
}
