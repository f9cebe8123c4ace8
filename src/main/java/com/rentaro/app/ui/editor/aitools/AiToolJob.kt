package com.rentaro.app.ui.editor.aitools

import android.util.Log

import java.util.concurrent.CancellationException

/** Runs one AI tool, posting its result or error as a message, then clears the busy state. */
internal suspend fun AiTools.runJob(id: String, block: suspend () -> String?) {
    try {
        block()?.let { message = AiTools.Msg(id, it, false) }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the job is not reported to the user as a failure.
        throw e
    } catch (e: Exception) {
        Log.w("RentaroAiTools", "$id failed", e)
        // Only AiToolError messages are shown as they are. Any other error gets generic text.
        val text = (e as? AiToolError)?.message ?: "That did not work. Try again."
        message = AiTools.Msg(id, text, true)
    } finally {
        // Runs on success, error and cancellation alike.
        busy = null
    }
}
