/*
 * Builds the audio items of the editor's lazy list: an automatic card, a sound section with level,
 * music, search and group chips, and the list of sounds already on the video. Selections and
 * search text live in MutableState values owned by the caller, which each item only reads and
 * writes. Level changes go through the track editor's timeline edit, and previews are launched in
 * a coroutine scope the caller passes in.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.app.ui.design.a
import com.rentaro.render.audio.SoundFiles
import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.design.withAlpha
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.inspect.SearchBox
import com.rentaro.core.model.Timeline
import com.rentaro.core.sfx.SfxLibrary
import kotlinx.coroutines.CoroutineScope

/**
 * Only the emptiness of words is checked, so an empty list gives the card canAuto = false whatever
 * the list's element type.
 */
@Composable
internal fun LazyItemScope.AutoCardItem(
    controller: EditorController,
    words: List<*>,
    intensityState: MutableState<String>,
    styleState: MutableState<String>,
) {
    // The intensity and style live in the caller's states, so the picks survive recomposition of
    // this item.
    AutoCard(
        controller = controller,
        intensity = intensityState.value,
        style = styleState.value,
        onIntensity = { intensityState.value = it },
        onStyle = { styleState.value = it },
        canAuto = words.isNotEmpty(),
    )
}

// Sound level, music block, sound search and the sound group chips.
@Composable
internal fun LazyItemScope.SfxItem(
    timeline: Timeline,
    editor: TrackEditor,
    controller: EditorController,
    filteredSfx: List<*>,
    sfxSearch: MutableState<String>,
    sfxGroup: MutableState<String>,
) {
    // Each level change swaps in a timeline copy with the new sfxLevel, recorded under the
    // "sfx-level" label. The row's max is 2f.
    Spacer(Modifier.height(12.dp))
    // Sound level.
    LevelRow(icon = "Volume2", label = "Sound level", value = timeline.sfxLevel, max = 2f) { f ->
        editor.editTimeline("sfx-level") { it.copy(sfxLevel = f) }
    }

    Spacer(Modifier.height(12.dp))
    // Music block.
    MusicBlock(controller)

    Spacer(Modifier.height(12.dp))
    // Typing only stores the text in sfxSearch. This item does no filtering; the caller passes the
    // filtered result back in as filteredSfx.
    SearchBox(sfxSearch.value, "Search sounds: whoosh, pop, money…", W.sky400.a(0.4f)) { sfxSearch.value = it }

    Spacer(Modifier.height(12.dp))
    // Group chips.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The "all" entry is added ahead of the library groups, so at least one chip is shown even
        // if GROUPS is empty. The list is rebuilt on every recomposition of the row.
        val groups = buildList {
            add("all" to "All")
            addAll(SfxLibrary.GROUPS.map { it.key to it.label })
        }
        for ((key, label) in groups) {
            // A chip is highlighted when its key equals the stored group. With sfxGroup = "all",
            // only the All chip lights up, unless a library group also uses that key.
            val active = sfxGroup.value == key
            // A tap always sets sfxGroup to this chip's key. Tapping the active chip again keeps
            // it selected rather than clearing the filter.
            Box(
                modifier = Modifier
                    .defaultMinSize(minHeight = 24.dp)
                    .surface(
                        bg = if (active) W.sky400.a(0.20f) else Color.Transparent,
                        
                        shape = pill,
                    )
                    .press(shape = pill, onClick = { sfxGroup.value = key })
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    label,
                    10f,
                    if (active) Color(0xFFDFF2FE) else W.zinc500,
                    Wt.semibold,
                    maxLines = 1,
                )
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // Hint when the search finds no sound.
    if (filteredSfx.isEmpty()) {
        // Only filteredSfx is checked, so this hint also appears when the group filter alone
        // empties the list or the search text is blank.
        T(
            "No sound matches “${sfxSearch.value}”.",
            11f,
            W.zinc600,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

// On this video: each entry can be auditioned with its key, id and level.
@Composable
internal fun LazyItemScope.OnThisVideoItem(
    controller: EditorController,
    scope: CoroutineScope,
    context: Context,
) {
    // Each audition request forwards the entry's key, id and level, using the caller's scope and
    // context, so the preview job outlives no scope the caller controls.
    OnThisVideo(controller) { key, id, level -> audition(scope, context, key, id, level) }
}

/** Starts or stops the preview of the library sound [sfxId] under [key], loaded on demand. */
internal fun audition(scope: CoroutineScope, context: Context, key: String, sfxId: String, volume: Float): Job =
    scope.launch { Audition.toggle(context, key, volume) { SoundFiles.sfx(context, sfxId) } }
