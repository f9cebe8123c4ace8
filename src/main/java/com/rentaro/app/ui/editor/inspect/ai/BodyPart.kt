/*
 * Builds the body retouch panel for one clip from the current beauty settings and the AI state.
 * Slider edits and the reset control pass the same ai, clip and beauty on to setBody and
 * clearBody, so the panel keeps no state of its own. Whether body settings are active and whether
 * a base exists decide the note, the dimming and whether reset shows.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.inspect.Section
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.core.ai.Body
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import kotlin.math.roundToInt

// Body retouch section: a status note, the body shape sliders grouped by kind,
// and a reset control.
@Composable
internal fun BodyPart(ai: VideoAi, clip: MainClip, base: Beauty?, beauty: Beauty) {
    val bm = beauty.body
    val active = Body.on(bm)
    // A track counts only when a base exists, body settings are active and the "body" entry in off
    // is not true; a missing entry counts as not off.
    val hasTrack = base != null && active && beauty.off["body"] != true
    val bodyStatus = ai.bodyHere(clip)
    // A note shows for "none", or for "unknown" while the face scan runs and settings are active;
    // any other status shows no note.
    val bodyNote: String? = when {
        bodyStatus == "none" -> "Body not detected"
        bodyStatus == "unknown" && active && ai.faceStatus == "scanning" -> faceScanNote(ai.faceProgress, ai.faceEtaS, "body")
        else -> null
    }
    Column {
        bodyNote?.let { T(it, 11f, W.zinc400, modifier = Modifier.padding(bottom = 8.dp)) }
        Section("Body", section = "retouch-body-${clip.id}", trailing = { BodySwitch(hasTrack, ai, clip, beauty) }) {
            // Full opacity when tracked or when nothing is active; active settings without a track
            // dim to 0.6.
            Column(Modifier.alpha(if (hasTrack || !active) 1f else 0.6f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("Auto" to "preset", "Shape" to "item", "Skin" to "skin").forEach { (cat, kind) ->
                    T(cat, 10f, W.zinc500, modifier = Modifier.padding(top = 4.dp), tracking = Track.wider, upper = true)
                    Body.ITEMS.filter { it.kind == kind }.forEach { f ->
                        val n = bm[f.key] ?: 0f
                        // Values are rounded before storing, so a drag to 12.6 saves 13.
                        SliderRow(f.label, n, f.min, f.max, 1f, 0f, format = { it.roundToInt().toString() }, onChange = { setBody(ai, clip, bm, beauty, f.key, it.roundToInt().toFloat()) })
                    }
                }
            }
        }
        // Reset shows only while body settings are active.
        if (active) Row(Modifier.padding(top = 12.dp).surface(W.white(.05f), W.white(.08f), R6).press(shape = R6) { clearBody(ai, clip, beauty) }.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Lucide("RotateCcw", 12.dp, W.zinc300); T("Reset", 11f, W.zinc300, maxLines = 1)
        }
    }
}
