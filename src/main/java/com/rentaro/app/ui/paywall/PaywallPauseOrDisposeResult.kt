/*
 * Cancels a coroutine job when a lifecycle resume/pause effect ends through either a pause or a
 * dispose.
 */
package com.rentaro.app.ui.paywall

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/**
 * When job is null, pausing or disposing does nothing.
 */
class PaywallPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job?,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Cancel the running job on pause or dispose.
        job?.cancel()
    }
}
