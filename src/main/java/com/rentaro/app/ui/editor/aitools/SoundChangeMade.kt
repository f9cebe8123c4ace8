/*
 * Runs a sound chain through SoundChains and turns too-quiet input and memory exhaustion into
 * AiToolError messages.
 */
package com.rentaro.app.ui.editor.aitools

import com.rentaro.core.audio.SoundSteps
import com.rentaro.core.model.SoundChain
import com.rentaro.render.audio.SoundChains

import java.io.File

/** Runs [chain] on [src], reporting progress and turning failures into [AiToolError]. */
internal suspend fun AiTools.makeSound(
    src: File,
    key: String,
    chain: SoundChain,
): File? = try {
    // Chain progress is scaled by 0.85 and offset by 0.1, so 0.5 shows as 0.525.
    SoundChains.make(ctl.context, src, SoundChains.pcmCache(ctl.context, key), chain) { progress = 0.1f + it * 0.85f }
} catch (quiet: SoundSteps.TooQuiet) {
    throw AiToolError(quiet.message!!)
} catch (e: OutOfMemoryError) {
    throw AiToolError("This sound is too long to change on this phone. Split the clip and try a part.")
}
