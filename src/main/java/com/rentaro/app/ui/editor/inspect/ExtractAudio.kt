/*
 * Turns a main-track clip's sound into a separate audio item. It reads the clip's output span,
 * then in one timeline edit sets that clip's gain to zero and appends an item covering the same
 * output range. Afterwards it clears the clip selection, opens the new item's inspector and logs
 * the stored result.
 */
package com.rentaro.app.ui.editor.inspect

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Inspector
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.AudioItems
import com.rentaro.core.model.ClipLink
import com.rentaro.core.model.Ids
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack

// Moves a main-track clip's sound into an audio item of its own and mutes the clip.
fun extractAudio(ctl: EditorController, c: MainClip) {
    // A clip with no span leaves the project unchanged.
    val span = ctl.track.spans()[c.id] ?: return
    val id = Ids.make("a")
    // Length of the output span, so outA 2000 and outB 5000 give 3000 ms.
    val dur = (span.outB - span.outA).toLong()
    ctl.track.editTimeline { t ->
        val muted = MainTrack.patch(MainTrack.clipsOrFull(t.clips, ctl.project.durationMs), c.id) { it.copy(gain = 0f) }
        // Speed and gain are read from c as passed in, not from the muted copy.
        val item = AudioItem(
            id = id,
            mediaId = c.mediaId ?: "main",
            startMs = span.outA.toLong(),
            durationMs = dur,
            inMs = c.inMs,
            speed = MainTrack.clipSpeed(c),
            gain = MainTrack.clipGain(c),
            // A free row for the clip's footprint.
            row = AudioItems.freeRow(t.audio, span.outA.toLong(), dur),
            label = "Extracted sound",
            // Linked to the clip it came from.
            link = ClipLink(c.id, c.inMs)
        )
        // Muting and adding happen in the same edit.
        t.copy(clips = muted, audio = t.audio + item)
    }
    ctl.track.selectClip(null)
    ctl.track.inspector = Inspector.Audio(id)
    // Reads the item back after the edit; made can be null, so the log uses safe calls.
    val made = ctl.project.timeline.audio.find { it.id == id }
    Log.i("StudioTrack", "extract audio: clip ${c.id} muted, \"${made?.label}\" $id " +
        "$dur ms, fades ${made?.inFadeMs}/${made?.outFadeMs} ms (the clip's ${c.inFadeMs}/${c.outFadeMs}), " +
        "open: ${ctl.track.inspector}")
}

