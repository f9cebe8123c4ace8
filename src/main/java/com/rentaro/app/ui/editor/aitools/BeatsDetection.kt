/*
 * Decodes a clip's sound to 48 kHz samples and passes its left channel to the beat detector. When
 * a chain is given, the chain's processed output is analysed from start to end. Otherwise only the
 * A–B section is analysed.
 */
package com.rentaro.app.ui.editor.aitools

import com.rentaro.core.audio.AudioTools
import com.rentaro.core.model.SoundChain
import com.rentaro.render.audio.Pcm
import com.rentaro.render.audio.SoundChains

import java.io.File

/** Finds beats in the A–B section, or in the whole processed sound when [chain] is set. */
internal fun AiTools.detectBeatsFor(
    chain: SoundChain?,
    src: File,
    key: String,
    a: Long,
    b: Long,
): AudioTools.Beats {
    val made = chain?.let { SoundChains.make(ctl.context, src, SoundChains.pcmCache(ctl.context, key), it) }
    val pcm = (if (made != null) Pcm.raw(made) else Pcm.of(src, SoundChains.pcmCache(ctl.context, key)))
        ?: throw AiToolError("This clip has no sound.")
    try {
        // Milliseconds become 48 kHz frame indexes (a = 1500 gives 72000), clamped to the decoded
        // length; srcB is clamped to at least srcA, so frames is never negative.
        val srcA = if (made != null) 0 else (a * 48000L / 1000L).toInt().coerceIn(0, pcm.frames)
        val srcB = if (made != null) pcm.frames else (b * 48000L / 1000L).toInt().coerceIn(srcA, pcm.frames)
        progress = 0.5f
        val frames = srcB - srcA
        val mono = FloatArray(frames) { pcm.left(srcA + it) }
        return AudioTools.detectBeats(mono, 48000)
    } finally {
        pcm.close()
    }
}
