/*
 * Renders one row of the sound-effect library list. The row holds a preview button that toggles an
 * audition of the entry, the entry's label and length, and a plus button that adds the effect to
 * the track at the playhead. Preview state is read from the shared Audition.playing key, so only
 * the row whose "lib_"-prefixed id matches shows as playing.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.render.audio.SoundFiles
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.Timeline
import com.rentaro.core.sfx.SfxLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AudioSheetItemContent(
    private val items: List<SfxLibrary.Entry>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val timeline: Timeline,
    private val editor: TrackEditor,
) {
    /**
     * Called as a function with the lazy item scope and an index, and the index must lie within
     * items or the lookup throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val s = items[index]
        // The "lib_" prefix keeps library keys apart from music-bed keys ("bed_"), so a bed
        // sharing this id does not mark the row as playing.
        val playing = Audition.playing == "lib_${s.id}"
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp)
                .press(pressedBg = W.white(0.05f)) { }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(24.dp)
                    .surface(
                        bg = if (playing) W.sky400.a(0.25f) else W.white(0.05f),
                        border = null,
                        shape = r6,
                    )
                    .press {
                        // Runs in the caller's coroutine scope, and the file lookup through
                        // SoundFiles.sfx is handed to toggle as a lambda rather than resolved
                        // here.
                        scope.launch { Audition.toggle(context, "lib_${s.id}", 0.7f, 2000) { SoundFiles.sfx(context, s.id) } }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While playing, a white square stands for stop; otherwise a play icon shows.
                if (playing) Box(Modifier.size(10.dp).background(W.white, RoundedCornerShape(1.dp)))
                else Lucide("Play", 12.dp, color = W.zinc400)
            }
            T(s.label, 11.5f, W.zinc200, modifier = Modifier.weight(1f), maxLines = 1)
            T(SfxLibrary.lengthLabel(s.durMs), 9.5f, W.zinc600, mono = true)
            // Adding goes through the editor at the playhead and does not depend on preview state.
            Box(
                Modifier.size(24.dp).press { editor.addSfxAtPlayhead(s.id) },
                contentAlignment = Alignment.Center,
            ) { Lucide("Plus", 14.dp, color = W.sky300) }
        }
    }
}
