package com.rentaro.app.ai

import com.rentaro.core.ai.Analysis
import com.rentaro.core.model.CamPath
import com.rentaro.core.model.MainClip
import java.io.File

// Samples the clip, collects subjects and camera positions, and turns them into a stabilised path.
internal suspend fun VideoAi.stabilizeRes(file: File, clip: MainClip, level: String): CamPath? {
    val subs = ArrayList<Analysis.Subject>()
    // camera positions are in the analysis frame (192×108 here)
    val cens = ArrayList<Pair<Double, Double>>()
    var prev: FrameSampler.Frame? = null
    // These defaults are used only if no frame arrives; otherwise they hold the last frame's size.
    var cw = 192; var ch = 108
    // Sampling stops 40 ms before the out point, so the last sample time stays inside the clip.
    val times = FrameSampler.times(clip.inMs, clip.outMs - 40L, 66.0)
    FrameSampler.sample(file, times, 256, onProgress = this::on) { frame ->
        cw = frame.w; ch = frame.h
        prev = stabilizeFrame(frame, prev, cens, subs)
    }
    // With fewer than three subjects there is no path.
    if (subs.size < 3) return null
    val camPath = Analysis.cameraPath(cens, cw, ch)
    return Analysis.stabilizeLevel(subs, camPath, level, aspectOf(clip))
}
