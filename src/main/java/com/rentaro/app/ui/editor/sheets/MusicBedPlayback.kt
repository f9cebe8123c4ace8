/*
 * Toggles a preview of a music bed, keyed "bed_" plus its id, at volume 0.6.
 */
package com.rentaro.app.ui.editor.sheets

import android.content.Context
import com.rentaro.core.model.Music
import com.rentaro.render.audio.SoundFiles

internal suspend fun playMusicBed(context: Context, bed: Music.Bed) {
    Audition.toggle(context, "bed_${bed.id}", volume = 0.6f, maxMs = 12_000) { SoundFiles.music(context, bed.id) }
}
