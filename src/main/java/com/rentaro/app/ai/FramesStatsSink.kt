/*
 * Appends each sampled frame's rounded timestamp and its pixel statistics to the caller's list,
 * with no filtering.
 */
package com.rentaro.app.ai

import com.rentaro.core.model.ColorStages

import java.util.ArrayList

private class FramesStatsSink(
    private val out: ArrayList<Pair<Long, ColorStages.PixelStats>>,
) : suspend (FrameSampler.Frame) -> Unit {
    override suspend fun invoke(frame: FrameSampler.Frame) {
        out.add(Math.round(frame.t) to ColorStages.pixelStats(frame.px, frame.w, frame.h))
    }
}
