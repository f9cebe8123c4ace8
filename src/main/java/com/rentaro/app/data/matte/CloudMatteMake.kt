package com.rentaro.app.data.matte

import android.util.Log
import com.rentaro.core.model.MatteRef
import com.rentaro.core.model.Project
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * One requested cut-out, end to end. A job held by [resume] is resumed rather than
 * started again, and transient failures are retried after the delays in
 * [CloudMatte.RETRY_DELAYS_MS], with [onStage] told about each wait.
 */
suspend fun CloudMatte.makeWithRetry(
    resume: MatteRef?,
    project: Project,
    onStage: (CloudMatte.Stage) -> Unit,
): MatteRef {
    // "device" is not a cloud job id, so there is nothing to resume for it.
    var jobId: String? = resume?.jobId?.takeIf { it != "device" }
    var attempt = 0
    while (true) {
        try {
            return once(project, jobId, onStage)
        } catch (e: CancellationException) {
            throw e // cancellation is never retried
        } catch (e: Exception) {
            // Anything that is not a MatteError, such as an I/O failure, becomes a non-fatal error
            // with status 0, so isTransient alone decides whether it is retried.
            val err = e as? CloudMatte.MatteError ?: CloudMatte.MatteError("network: ${e.message}", 0, false)
            Log.w("RentaroMatte", "cut-out attempt failed: ${err.message} (${err.status})")
            if (jobId != null) {
                // The held job may be the thing that broke: drop it and let the next
                // attempt start a fresh one. This does not count as an attempt.
                jobId = null
                startedJobId = null
                continue
            }
            val worthRetrying = !err.fatal && CloudMatte.isTransient(err.status, err.message.orEmpty())
            // A "called off" failure is retried at most once.
            val dismissed = err.message?.contains("called off") == true && attempt >= 1
            // With N delays there are at most N+1 fresh attempts; a fatal or non-transient error
            // is thrown at once.
            if (worthRetrying && attempt < CloudMatte.RETRY_DELAYS_MS.size && !dismissed) {
                val wait = CloudMatte.RETRY_DELAYS_MS[attempt]
                // The wait is shown in whole seconds, truncated, so 1500 ms shows as 1.
                onStage(CloudMatte.Stage.Retrying((wait / 1000).toInt()))
                delay(wait)
                attempt++
            } else throw err
        }
    }
}
