package com.rentaro.app.aiedits

import android.util.Log
import com.rentaro.core.model.Project
import com.rentaro.render.audio.BedMixer
import kotlinx.coroutines.Job

/**
 * Warms the take's generated music ahead of time, once [previous] has finished.
 * Errors are logged and swallowed.
 */
internal suspend fun warmMusic(previous: Job?, c: AiEditController, p: Project) {
    // join also returns if the earlier job was cancelled, so warming still runs.
    previous?.join()
    val r = runCatching { BedMixer.warm(c.ctl.context, p) }.getOrElse {
        Log.w("RentaroAiEdit", "music ahead: ${it.message}")
        // A failure is logged as no music in 0 ms.
        null to 0L
    }
    Log.i("RentaroAiEdit", "music ready ahead: ${r.first ?: "none"} in ${r.second} ms")
}
