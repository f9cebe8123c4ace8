/*
 * Appends each frame's rounded timestamp and its grid luma values, scaled by 1000 into ints, to
 * lists that the caller owns.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Analysis

import java.util.ArrayList

internal class FlickerSampleSink(
    private val t: ArrayList<Long>,
    private val m: ArrayList<Int>,
) : suspend (FrameSampler.Frame) -> Unit {
    override suspend fun invoke(frame: FrameSampler.Frame) {
        val ms = Math.round(frame.ft)
        // A frame whose rounded time is not past the last one kept is skipped, so t stays strictly
        // increasing.
        if (t.isEmpty() || ms > t.last()) {
            t.add(ms)
            Analysis.gridLuma(frame.px, frame.w, frame.h).forEach { g ->
                m.add(Math.round(g * 1000.0).toInt())
            }
        }
    }
}
