/*
 * Turns skin-tone picker events into new Beauty values and hands them to write for the given clip,
 * and builds the face and features on/off switches. Each handler copies the Beauty with a changed
 * tone and passes that copy on. The switches get their state from shownOn and send clicks to
 * toggle, sharing the revealed and open state maps.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.SkinTonePick
import kotlin.math.roundToInt

/**
 * Keeps the warmth and degree of an existing pick, so choosing another tone changes only the tone
 * id.
 */
private fun skinToneSelected(
    tone: Retouch.Tone?,
    beauty: Beauty,
    pick: SkinTonePick?,
    ai: VideoAi,
    clip: MainClip,
) {
    // A null tone clears the tone without calling withOn.
    if (tone == null) {
        write(ai, clip, beauty.copy(tone = null), null)
    } else {
        // Without an earlier pick, start from neutral warmth and a degree of 70.
        val warmth = pick?.warmth ?: 0f
        write(
            ai, clip,
            withOn(beauty.copy(
                tone = SkinTonePick(tone.id, warmth, pick?.degree ?: 70f),
            ), "skin"),
            null,
        )
    }
}

/**
 * Rounds the slider value to a whole number before storing it, so 12.6 becomes 13.0.
 */
private fun warmthChanged(beauty: Beauty, pick: SkinTonePick, ai: VideoAi, clip: MainClip, value: Float) =
    write(ai, clip, beauty.copy(tone = pick.copy(warmth = value.roundToInt().toFloat())), "tone-w")

/**
 * Rounds the same way as warmthChanged but passes "tone-d" to write.
 */
private fun degreeChanged(beauty: Beauty, pick: SkinTonePick, ai: VideoAi, clip: MainClip, value: Float) =
    write(ai, clip, beauty.copy(tone = pick.copy(degree = value.roundToInt().toFloat())), "tone-d")

/**
 * Differs from featuresSwitch only in the "face" section key.
 */
@Composable
private fun faceSwitch(
    stored: Beauty, sections: Map<String, List<String>>, beauty: Beauty, revealed: MutableState<Map<String, Boolean>>,
    ai: VideoAi, clip: MainClip, open: MutableState<Map<String, Boolean>>,
) = MiniSwitch(
    shownOn(beauty, stored, sections, revealed, "face"),
    { toggle(beauty, stored, sections, revealed, ai, clip, open, "face") },
)

@Composable
private fun featuresSwitch(
    stored: Beauty, sections: Map<String, List<String>>, beauty: Beauty, revealed: MutableState<Map<String, Boolean>>,
    ai: VideoAi, clip: MainClip, open: MutableState<Map<String, Boolean>>,
) = MiniSwitch(
    shownOn(beauty, stored, sections, revealed, "features"),
    { toggle(beauty, stored, sections, revealed, ai, clip, open, "features") },
)
