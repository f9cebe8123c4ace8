package com.rentaro.app.ui.editor.inspect.ai

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.ApplyAll
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.app.ui.editor.inspect.Section
import com.rentaro.core.ai.Relight
import com.rentaro.core.edit.ApplyAll
import com.rentaro.core.model.MainClip
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.math.max
import kotlin.math.roundToInt
import com.rentaro.core.model.RelightRig

/** Relight section of the clip inspector: an on/off switch, the relight panel
 *  and, when the clip has a rig and the track has more clips, apply-to-all.
 *  The section counts as on while a rig is set or the clip is armed. */
@Composable
fun RelightSection(ctl: EditorController, c: MainClip) {
    val ai = VideoAi.of(ctl)
    val relight = c.ai?.relight
    val on = Relight.on(relight) || ai.relightArmed == c.id || relight != null
    // Keying on the state throws away the section's remembered state whenever on flips.
    key(if (on) "relight-on" else "relight-off") {
        Section(
            "Relight", on, "relight-${c.id}-$on",
            trailing = {
                MiniSwitch(on, remember(on, ai, relight, c) {
                    {
                        if (on) {
                            ai.relightArmed = null
                            if (relight != null) ai.setRelight(c, null, null)
                        } else {
                            // Switching on only arms the clip; no rig is set here.
                            ai.relightArmed = c.id
                        }
                    }
                })
            },
        ) {
            RelightPanel(ctl, c)
            if (relight != null && ctl.track.clips.size > 1) {
                ApplyAll(ApplyAll.has(c, ApplyAll.Kind.RELIGHT), remember(ctl, c) {
                    {
                        ctl.track.editClips { list -> ApplyAll.apply(list, c.id, ApplyAll.Kind.RELIGHT) }
                        ApplyAll.count(ctl.track.clips, c.id, ApplyAll.Kind.RELIGHT)
                    }
                })
            }
        }
    }
}

// Persisted user-saved relight presets ("Mine"), stored as a JSON list in
// SharedPreferences and capped at MINE_MAX entries.
private const val MINE_KEY = "rentaro_relight_presets"
private const val MINE_MAX = 50
private val JSON = Json { ignoreUnknownKeys = true }
/**
 * Any missing, unreadable or malformed value yields an empty list. Only the first MINE_MAX entries
 * are kept.
 */
internal fun readMine(ctx: Context): List<Mine> =
    runCatching {
        JSON.decodeFromString(ListSerializer(Mine.serializer()),
            ctx.getSharedPreferences("rentaro_ai_video", 0).getString(MINE_KEY, "[]") ?: "[]")
            .take(MINE_MAX)
    }.getOrDefault(emptyList())
/**
 * The list is not trimmed here; readMine trims it.
 */
internal fun writeMine(ctx: Context, list: List<Mine>) {
    ctx.getSharedPreferences("rentaro_ai_video", 0).edit()
        .putString(MINE_KEY, JSON.encodeToString(ListSerializer(Mine.serializer()), list))
        .apply()
}

// Five light colour temperatures: name and swatch colour.
private val TEMPS = listOf(
    "Candle" to "#ff8a3d",
    "Warm" to "#ffb46b",
    "Daylight" to "#fff3e0",
    "Cool" to "#cfe0ff",
    "Blue hour" to "#7fa8ff",
)

/** One-line progress note: "Finding the faces… 42% · about 2 min left". [etaS]
 *  is the remaining time in seconds, if known; [what] names the target. */
fun faceScanNote(progress: Float, etaS: Int?, what: String = "faces"): String {
    // Capped at 99 so the note never reads 100% while the scan is still running; progress 0.996
    // rounds to 100 and shows 99%.
    val pct = kotlin.math.min(99, (progress * 100).roundToInt())
    // Under a minute, rounds to the nearest 5 s with a floor of 5: 2 s shows 5 s, 37 s shows 35 s.
    // From 60 s it shows whole minutes, so 130 s shows 2 min.
    val eta = if (etaS == null) "" else if (etaS < 60)
        " · about ${max(5, (etaS / 5.0).roundToInt() * 5)} s left"
    else " · about ${(etaS / 60.0).roundToInt()} min left"
    return "Finding the $what… $pct%$eta"
}

/** Saves [rig] as the user's own preset named [name] and returns the list, the new one last. */
internal fun saveRig(ctx: Context, name: String, rig: RelightRig): List<Mine> {
    val id = "mine_" + System.currentTimeMillis().toString(36)
    val list = (readMine(ctx) + Mine(id, name, rig.copy(preset = id, category = "custom"))).takeLast(MINE_MAX)
    writeMine(ctx, list)
    return list
}

/** Removes the user's preset [id] and returns the list left. */
internal fun deleteRig(ctx: Context, id: String): List<Mine> {
    val list = readMine(ctx).filterNot { it.id == id }
    writeMine(ctx, list)
    return list
}
