/*
 * Rebuilds the timeline's auto-placed sound effects from the transcript words, and supplies the
 * auto-sound card's style menu and slider rows. runAuto turns the transcript words into AutoSfx
 * design input and collects the hit times of manually placed sounds. It passes these, with caption
 * word groups and a lyric-template flag, to AutoSfx.design. The result is merged into the timeline
 * through Sfx.withAuto. The menu and its caller share one MutableState flag, and picking an item
 * clears it.
 */
package com.rentaro.app.ui.editor.sheets

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.RangeTrack
import com.rentaro.app.ui.editor.style.TemplateCatalogue
import com.rentaro.core.model.Sfx
import com.rentaro.core.sfx.AutoSfx
import kotlin.math.roundToInt

// ── Auto-sound card ──────────────────────────────────────────────────────────

private fun isAutoCardExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoCardExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun ColumnScope.autoCardMenuContent(
    onSelect: (String) -> Unit,
    current: String,
    expanded: MutableState<Boolean>
) {
    // Each STYLES pair gives a key, which is passed to onSelect and compared with current, and a
    // label, which is shown; onSelect runs before the menu flag is cleared.
    AutoSfx.STYLES.forEach { (key, label) ->
        DropdownMenuItem(
            text = { autoCardMenuItemText(label, key, current) },
            onClick = { onSelect(key); setAutoCardExpanded(expanded, false) },
        )
    }
}

@Composable
private fun autoCardMenuItemText(label: String, key: String, current: String) {
    // Only the entry whose key equals current is drawn in violet.
    T(label, 12f, if (key == current) W.violet300 else W.zinc200)
}

/**
 * Auto sound design: re-design the timeline's auto-placed SFX from the
 * transcript with the given intensity and style.
 */
fun runAuto(ctl: EditorController, intensity: String, style: String) {
    val project = ctl.project
    // If there is no transcript or no word list, the function returns and leaves the timeline and
    // preview untouched.
    val transcript = project.transcript ?: return
    val words = transcript.words ?: return
    val designWords = words.map { AutoSfx.DesignWord(it.id, it.text, it.startMs, it.endMs,
        it.emphasis, it.spot, it.color, it.scale) }
    // Hit times of the sounds that were not placed automatically.
    val narrationHits = project.timeline.sfx
        .filter { !it.auto }
        .let { Sfx.resolve(it, words, 1.0f).map { r -> r.hitMs } }
    // lyric is true only when the template's family is exactly "lyric".
    val lyric = TemplateCatalogue.family(project.style.templateId) == "lyric"
    // Each caption's word id list is passed as a separate group, in caption order.
    val placed = AutoSfx.design(
        designWords, project.captions.map { it.wordIds },
        AutoSfx.Options(intensity, style, narrationHits,
            lang = project.transcript?.languageCode, durationMs = project.durationMs,
            lyric = lyric)
    )
    Log.i("AppSfx", "auto sounds: ${placed.size} placed on " +
        "${project.style.templateId} (lyric=$lyric, $intensity, $style)")
    ctl.track.editTimeline { it.copy(sfx = Sfx.withAuto(it.sfx, placed)) }
    // Clear the previewed sound.
    ctl.track.soundId = null
}

@Composable
internal fun LevelRow(
    icon: String?, label: String, value: Float, max: Float,
    offAtZero: Boolean = false, onChange: (Float) -> Unit,
) {
    // The row passes only snapped values to onChange: a raw 0.37 gives 0.37 / 0.05 = 7.4, which
    // rounds to 7 and becomes 0.35.
    Row(
        Modifier.padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty 14 dp box keeps the labels aligned with rows that do have an icon.
        if (icon != null) Lucide(icon, 14.dp, W.zinc500) else Box(Modifier.width(14.dp))
        T(
            label, 10.5f, if (icon != null) W.zinc400 else W.zinc500,
            maxLines = 1, modifier = Modifier.width(64.dp),
        )
        // Snap to 5% steps.
        RangeTrack(
            value, 0f, max, { onChange((it / 0.05f).roundToInt() * 0.05f) },
            Modifier.weight(1f),
        )
        // "Off" appears only when offAtZero is set and value is at most 0; otherwise value 0.35
        // reads "35%", and a max above 1 can show more than 100%.
        T(
            if (offAtZero && value <= 0f) "Off" else "${(value * 100).roundToInt()}%",
            10f, W.zinc500, modifier = Modifier.width(36.dp),
            align = TextAlign.End,
        )
    }
}
