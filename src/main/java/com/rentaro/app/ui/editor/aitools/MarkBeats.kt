/*
 * Finds beats off the main thread, maps each one to a timeline time and adds them all as markers
 * in one edit.
 */
package com.rentaro.app.ui.editor.aitools

import com.rentaro.core.edit.Markers
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.SoundChain

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Detects beats and adds them as markers on the timeline. */
internal suspend fun AiTools.markBeats(
    chain: SoundChain?,
    a: Long,
    src: File,
    key: String,
    b: Long,
    item: AudioItem?,
    clip: MainClip?,
): String {
    val beats = withContext(Dispatchers.Default) {
        detectBeatsFor(chain, src, key, a, b)
    }
    if (beats.beats.isEmpty()) return "No steady beat found."
    val trimStart = chain?.fromMs ?: a
    val segs = ctl.track.segs
    // Beat times are seconds after trimStart. For a main clip, beat 2.0 with trimStart 1000 is
    // source 3000; a segment with srcA 2000, outA 500 and speed 2 puts it at 1000. Beats in no
    // segment are dropped.
    val ms = beats.beats.mapNotNull { beat ->
        if (item == null) {
            val src = trimStart + beat * 1000.0
            val seg = segs.firstOrNull { it.clipId == clip!!.id && src >= it.srcA && src <= it.srcB }
            seg?.let { it.outA + (src - it.srcA) / it.speed }
        } else {
            item.startMs + (trimStart + beat * 1000.0 - item.inMs) / item.speed
        }
    }
    ctl.edit { it.copy(tools = it.tools.copy(markers = Markers.add(it.tools.markers, ms))) }
    return "${ms.size} beats marked (${AiTools.num(beats.bpm)} BPM)."
}
