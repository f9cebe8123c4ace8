/*
 * Wraps the reading flag and the two activity-result launchers in a no-argument function object,
 * so that calling it forwards all three to pick.
 */
package com.rentaro.app.ui.dashboard

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

private class PickAction(
    private val reading: MutableState<Boolean>,
    private val files: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // Each call reuses the state and launchers captured at construction.
        pick(reading, files, picker)
    }
}
