/*
 * Builds the audio editing panel as one scrolling list: an automatic-sound card, a sound-effect
 * picker, the grouped sound rows and a section for the current video, in that order. Picker state
 * (uid and shelf) and auto-card options (style and scope) live in remembered state, so they reset
 * whenever the sheet leaves composition. Changing uid or shelf recomputes the visible groups,
 * which drive the headers and rows below. Any running preview is stopped when the sheet is
 * disposed.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.render.audio.SoundFiles
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.TWord
import com.rentaro.core.sfx.SfxLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun AudioSheet(ctl: EditorController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val track = ctl.track
    val timeline = ctl.project.timeline
    val uid = remember { mutableStateOf("") }
    val shelf = remember { mutableStateOf("all") }
    val sfxStyle = remember { mutableStateOf("light") }
    val sfxScope = remember { mutableStateOf("auto") }

    // Recomputed only when uid or shelf changes; "all" keeps every group, any other value keeps
    // just the group whose key matches.
    val shelves = remember(uid.value, shelf.value) {
        SfxLibrary.byGroup(uid.value).filter { shelf.value == "all" || it.key == shelf.value }
    }

    // A missing transcript yields an empty word list rather than null for the auto card.
    val words: List<TWord> = ctl.project.transcript?.words ?: emptyList()

    // Starts or stops the preview of a sound, loaded on demand.
    fun audition(key: String, sfxId: String, volume: Float): Job =
        scope.launch { Audition.toggle(context, key, volume) { SoundFiles.sfx(context, sfxId) } }

    // Stop audition on leave.
    DisposableEffect(Unit) { onDispose { Audition.stop() } }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(W.leftPanel),
        contentPadding = PaddingValues(12.dp),
    ) {
        item { AutoCardItem(ctl, words, sfxStyle, sfxScope) }

        item { SfxItem(timeline, track, ctl, shelves, uid, shelf) }

        // Headers appear only in the "all" view, since a single selected shelf needs no group
        // label.
        shelves.forEach { s ->
            if (shelf.value == "all") {
                item(key = "h_${s.key}") {
                    T(
                        s.label,
                        9.5f,
                        W.zinc600,
                        Wt.bold,
                        Modifier.padding(start = 2.dp, top = 10.dp, bottom = 4.dp),
                        tracking = Track.widest,
                        upper = true,
                    )
                }
            }
            // Each key joins group key and sound id; LazyColumn rejects duplicate keys, so that
            // pair must be unique across the list.
            items(s.sounds.size, key = { s.sounds[it].let { sound -> "s_${s.key}_${sound.id}" } }) { i ->
                AudioSheetItemContent(s.sounds, scope, context, timeline, track)(this, i)
            }
        }
        item { OnThisVideoItem(ctl, scope, context) }
    }
}
