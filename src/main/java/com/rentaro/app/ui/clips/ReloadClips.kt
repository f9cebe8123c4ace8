package com.rentaro.app.ui.clips

import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.core.clips.ClipJob

/** Reloads the clips list. */
internal suspend fun reloadClips(
    clips: ClipsStore,
    jobs: androidx.compose.runtime.MutableState<List<ClipJob>?>,
    balance: androidx.compose.runtime.MutableState<Double>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    misses: androidx.compose.runtime.MutableState<Int>,
    linksOn: androidx.compose.runtime.MutableState<Boolean?>,
    unavailable: androidx.compose.runtime.MutableState<Boolean>,
    signedOut: androidx.compose.runtime.MutableState<Boolean>,
) = loadClips(clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
