package com.rentaro.app.bench

import android.content.Context
import com.rentaro.core.model.Project
import com.rentaro.core.model.SoundChain
import com.rentaro.render.audio.SoundChains
import java.io.File

/**
 * Build the chain audio for the bench from the source into the project's PCM cache.
 */
internal fun editBenchChain(context: Context, src: File, p: Project, chain: SoundChain): File? {
    // The cache name carries the project id, so each project gets its own PCM cache.
    val cache = SoundChains.pcmCache(context, "main_${p.id}")
    return SoundChains.make(context, src, cache, chain)
}
