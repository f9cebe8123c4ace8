package com.rentaro.app.ui.clips

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rentaro.app.AppGraph
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob
import com.rentaro.core.model.Project

// Open this clip as a project in the editor; a failure shows as the card's error.
suspend fun openClipForEdit(context: Context, graph: AppGraph, job: ClipJob, clip: ClipItem, onOpen: (Project) -> Unit, err: MutableState<String>, opening: MutableState<Boolean>) {
    runCatching { ClipProjects.open(context, graph, job, clip) }
        .onSuccess { onOpen(it) }
        .onFailure { err.value = it.message ?: "The clip's video could not be loaded. Please try again." }
    // This runs after success or failure, so the opening state always ends.
    opening.value = false
}
