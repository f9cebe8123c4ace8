package com.rentaro.app.ui.account

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** Cancels [job] when the effect is paused or disposed. */
class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job?,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause as well as dispose, so the job stops at each pause; a null job does nothing.
     */
    override fun runPauseOrOnDisposeEffect() {
        job?.cancel()
    }
}
