/*
 * Benchmarks sound steps on one source file. It decodes the file once into separate left and right
 * float arrays, then runs six fixed type and preset steps on them in turn. It returns a single
 * line with the decode time, and each step's milliseconds and cost per minute of audio.
 */
package com.rentaro.app.bench

import android.content.Context
import com.rentaro.core.audio.SoundSteps
import com.rentaro.core.model.SoundStep
import com.rentaro.render.audio.Pcm
import com.rentaro.render.audio.SoundChains
import java.io.File
import java.util.Locale

/**
 * Per-step DSP cost on the source audio: decodes it once, then times each sound step
 * on the stereo buffers and reports the cost per minute of audio.
 */
internal fun editBenchDsp(context: Context, src: File): String {
    // The cache file is deleted before decoding, so no earlier bench output is left at that path.
    val out = SoundChains.pcmCache(context, "bench_dsp"); out.delete()
    val t0 = System.nanoTime()
    val pcm = Pcm.of(src, out) ?: return "${src.name} edit_dsp: no sound"
    val decode = (System.nanoTime() - t0) / 1_000_000
    // Samples are copied into plain arrays so the decoder can be closed before any step is timed.
    val l = FloatArray(pcm.frames) { pcm.left(it) }
    val r = FloatArray(pcm.frames) { pcm.right(it) }
    pcm.close()
    // The duration assumes 48 kHz, e.g. 2,880,000 frames gives 60.0 s.
    val sec = l.size / 48_000.0
    val lines = listOf(
        "reduce_noise" to "light",
        "reduce_noise" to "strong",
        "enhance_voice" to "75",
        "loudness" to "tiktok",
        "voice" to "robot",
        "voice" to "hall"
    ).map { (type, preset) ->
        val s = System.nanoTime()
        // Each step is timed on the same two arrays at the fixed 48_000 rate.
        SoundSteps.apply(listOf(l, r), 48_000, SoundStep(type, preset))
        val ms = (System.nanoTime() - s) / 1_000_000
        // Worked example: 1500 ms on 30 s of audio gives 1500 * 60 / 30 / 1000 = 3.0 s per minute.
        val perMin = ms * 60.0 / sec / 1000.0
        "$type:$preset=${ms}ms (${"%.1f".format(Locale.US, perMin)}s/min)"
    }
    return "${src.name} edit_dsp ${"%.1f".format(Locale.US, sec)}s stereo: decode=${decode}ms " +
        lines.joinToString(" ")
}
