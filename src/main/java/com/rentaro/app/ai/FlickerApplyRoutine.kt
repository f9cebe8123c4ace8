package com.rentaro.app.ai

import com.rentaro.core.model.MainClip

import java.io.File
import java.util.ArrayList

/** Samples the clip's frames and collects their timestamps and luma grids for flicker analysis. */
private class FlickerApplyRoutine(
    private val file: File,
    private val clip: MainClip,
    private val ai: VideoAi,
) {
    suspend fun run(): Pair<ArrayList<Long>, ArrayList<Int>> {
        val t = ArrayList<Long>()
        val m = ArrayList<Int>()
        // The sink fills both lists, and m holds one luma grid per entry in t, in the same order.
        FrameSampler.sample(
            file,
            listOf(clip.inMs.toDouble(), (clip.outMs - 30L).toDouble()),
            96, true, FlickerReporter(ai),
            FlickerSampleSink(t, m),
        )
        return t to m
    }
}
