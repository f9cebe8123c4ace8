/*
 * Previews one library sound effect as a no-argument callback, keyed by its library id and scaled
 * by the timeline's effect level.
 */
package com.rentaro.app.ui.editor.sheets

import android.content.Context

import com.rentaro.core.model.Timeline
import com.rentaro.core.sfx.SfxLibrary

import kotlinx.coroutines.CoroutineScope

private class AuditionAction(
    private val entry: SfxLibrary.Entry,
    private val timeline: Timeline,
    private val scope: CoroutineScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Gain is sfxLevel × 0.6 × the entry's trim, capped at 1: level 2 with trim 1 gives 1.2,
        // clamped to 1.
        audition(scope, context,
            "lib_${entry.id}", entry.id,
            minOf(1f, timeline.sfxLevel * 0.3f * 2f *
                SfxLibrary.trim(entry.id)))
    }
}
