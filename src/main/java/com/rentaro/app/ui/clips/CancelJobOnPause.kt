package com.rentaro.app.ui.clips

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** Cancels the job, if any, when the host pauses or is disposed. */
class CancelJobOnPause(
    scope: LifecycleResumePauseEffectScope,
    private val job: Job?,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause or dispose. A null job leaves nothing to cancel.
     */
    override fun runPauseOrOnDisposeEffect() { job?.cancel() }
}
