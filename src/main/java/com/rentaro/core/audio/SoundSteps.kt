/*
 * Turns a recorded sound step into audio work and display text. apply sends the step to an
 * AudioTools routine chosen by its tool string and returns new channels. label, doneMessage and
 * target read the same step to give wording and a loudness preset. In each case, opt carries the
 * tool's setting and has a fallback when it is missing or unrecognised.
 */
package com.rentaro.core.audio

import com.rentaro.core.model.SoundStep

/// Sound studio step helpers.
///
object SoundSteps {

    const val REDUCE_NOISE = "reduce_noise"
    const val ENHANCE_VOICE = "enhance_voice"
    const val LOUDNESS = "loudness"
    const val VOICE = "voice"

    val TOOLS: List<String> = listOf(REDUCE_NOISE, ENHANCE_VOICE, LOUDNESS, VOICE)

    class TooQuiet : Exception("This sound is too quiet to normalize.")

    /**
     * The three named tools get fixed words; any other tool, VOICE included, shows the name of the
     * voice whose id equals opt, or Changed if no voice matches.
     */
    fun label(step: SoundStep): String =
        when (step.tool) {
            REDUCE_NOISE -> "Noise reduced"
            ENHANCE_VOICE -> "Enhanced"
            LOUDNESS -> "Normalized"
            else -> AudioTools.VOICES.firstOrNull { it.id == step.opt }?.name ?: "Changed"
        }

    fun doneMessage(step: SoundStep, ofItem: Boolean): String =
        if (step.tool == LOUDNESS) {
            "Normalized loudness to ${target(step.opt).lufs} LUFS."
        } else {
            val subject = if (ofItem) "sound" else "clip's sound"
            "Done: the $subject now plays the ${label(step).lowercase()} version."
        }

    /**
     * An unknown opt falls back to the first loudness preset, so LOUDNESS_TARGETS must hold at
     * least one entry.
     */
    fun target(opt: String): AudioTools.Target =
        AudioTools.LOUDNESS_TARGETS.firstOrNull { it.id == opt } ?: AudioTools.LOUDNESS_TARGETS[0]

    /// Apply one sound step to `chs` and return the new channels.
    fun apply(
        chs: List<FloatArray>,
        sr: Int,
        step: SoundStep,
        mono: Boolean = false,
        progress: ((Double) -> Unit)? = null,
    ): List<FloatArray> {
        // In mono mode, only the first channel is processed. Slot 0 keeps the result and every
        // other slot gets its own copy, so no two slots share an array.
        if (mono && chs.size > 1) {
            val one = apply(listOf(chs[0]), sr, step, false, progress)[0]
            return List(chs.size) { if (it == 0) one else one.copyOf() }
        }
        return when (step.tool) {
            REDUCE_NOISE -> {
                // Any opt other than strong, an empty one included, gives 0.55. Progress is
                // reported only while channel 0 runs.
                val amount = if (step.opt == "strong") 0.9 else 0.55
                AudioTools.perChannel(chs) { i, c ->
                    AudioTools.reduceNoise(c, amount, if (i == 0) progress else null)
                }
            }
            ENHANCE_VOICE -> {
                // opt is read as a percent, so 40 gives 0.4; a value that is not a number gives
                // 0.75.
                val amount = (step.opt.toIntOrNull() ?: 75) / 100.0
                AudioTools.enhanceVoice(chs, sr, amount, progress)
            }
            LOUDNESS -> {
                // A sound this quiet can't be normalized.
                if (AudioTools.loudness(chs, sr) <= -69.0) throw TooQuiet()
                // normalize works on copies, so the caller's arrays are left as they were.
                val copy = chs.map { it.copyOf() }
                AudioTools.normalize(copy, sr, target(step.opt).lufs)
                copy
            }
            VOICE -> AudioTools.changeVoice(chs, sr, step.opt)
            else -> chs.map { it.copyOf() }
        }
    }
}
