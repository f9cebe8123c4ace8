package com.rentaro.app.ui.clips

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rentaro.app.AppGraph
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob

import kotlin.math.roundToInt

// Render this clip and save it to the device, reporting progress as a percentage.
suspend fun saveClipToDevice(onSaved: () -> Unit, context: Context, graph: AppGraph, job: ClipJob, clip: ClipItem, saving: MutableState<String?>, err: MutableState<String>) {
    val failure =
        try {
            // The fraction is scaled to a whole percentage string; for example, 0.374 shows as
            // "37".
            saveClip(context, graph, job, clip) { fraction ->
                saving.value = (fraction * 100).roundToInt().toString()
            }
            null
        } catch (t: Throwable) {
            t
        }
    // The notice reads the same for every failure.
    err.value = if (failure != null) "The clip could not be saved. Please try again." else ""
    // onSaved is called only when saveClip returned without throwing.
    if (failure == null) onSaved()
    // This is cleared last on both paths, so the progress shows until the outcome is known.
    saving.value = null
}
