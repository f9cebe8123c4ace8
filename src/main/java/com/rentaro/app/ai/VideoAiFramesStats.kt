package com.rentaro.app.ai

import com.rentaro.core.model.ColorStages
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Samples one clip's frames at the color sample times and returns each sampled frame's pixel stats,
// keyed by the frame's time.
internal fun framesStatsBlock(
    file: File, fromMs: Long, toMs: Long, count: Int, width: Int,
    prog: (Float) -> Unit,
): suspend CoroutineScope.() -> ArrayList<Pair<Long, ColorStages.PixelStats>> = {
    val out = arrayListOf<Pair<Long, ColorStages.PixelStats>>()
    FrameSampler.sample(
        file, ColorStages.colorSampleTimes(fromMs, toMs, count).map { it.toDouble() }, width,
        onProgress = prog,
    ) { frame -> out += Math.round(frame.t) to ColorStages.pixelStats(frame.px, frame.w, frame.h) }
    out
}
