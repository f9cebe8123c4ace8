package com.rentaro.app.ui.clips

import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.core.clips.ClipJob
import com.rentaro.core.clips.ClipJobs
import kotlinx.serialization.json.JsonObject

/**
 * Cancel the job on the server and put the returned row in place locally,
 * then reload. When the reply carries no job, only the reload happens.
 */
internal suspend fun cancelAndReload(
    clips: ClipsStore,
    id: String,
    jobs: androidx.compose.runtime.MutableState<List<ClipJob>?>,
    balance: androidx.compose.runtime.MutableState<Double>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    misses: androidx.compose.runtime.MutableState<Int>,
    linksOn: androidx.compose.runtime.MutableState<Boolean?>,
    unavailable: androidx.compose.runtime.MutableState<Boolean>,
    signedOut: androidx.compose.runtime.MutableState<Boolean>,
) {
    val res = clips.cancel(id)
    // A reply without a "job" object gives null here, so the list stays as it is and only the
    // reload below runs.
    val json = (res.body as Map<*, *>)["job"] as? JsonObject
    // Swaps only the row with this id. A list that is still null stays null.
    ClipJobs.job(json)?.let { job -> jobs.value = jobs.value?.map { if (it.id == id) job else it } }
    loadClips(clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
}
